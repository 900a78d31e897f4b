/*
 * Reads -Dsteps, trims each ';'-separated piece and skips empty ones. "drawer Puzzle; open 1;"
 * gives two steps and three printed screens, each headed by "-- " and its step. The portal is
 * stopped last.
 */
package de.dratetia.spielende;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app as AppHost does and takes the user's steps from -Dsteps, separated by ';'.
 * It prints the screen after the start and after each step. The plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("-- start\n" + host.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                host.step(step.trim());
                System.out.println("-- " + step.trim() + "\n" + host.screen());
            }
        }
        host.portal.stop();
    }
}
