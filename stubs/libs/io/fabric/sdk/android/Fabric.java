/*
 * Stand-in for Fabric, which no registry serves. This build starts no crash reporting
 * (BuildConfig.enableFabric is false), so Fabric is never initialized.
 */
package io.fabric.sdk.android;

public class Fabric {

    public static boolean isInitialized() {
        return false;
    }
}
