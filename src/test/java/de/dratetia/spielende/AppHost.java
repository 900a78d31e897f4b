/*
 * Each AppHost is one run of the app. The constructor clears FavoritesStorage and starts a
 * PortalServer, then routes HTTPS to it before MainActivity is built, so the first load already
 * reaches it. step turns one word into a user action and then settles the looper. rows, drawer,
 * alert and screen read the state back from adapters and dialogs. While game is non-null the
 * screen describes the web view, otherwise the main list. Callers stop portal when done.
 */
package de.dratetia.spielende;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import de.dratetia.spielende.activities.GameWebViewActivity;
import de.dratetia.spielende.activities.MainActivity;
import de.dratetia.spielende.adapters.GameListAdapter;
import de.dratetia.spielende.models.AdapterBaseRow;
import de.dratetia.spielende.models.AdapterCategory;
import de.dratetia.spielende.models.AdapterRowEmptyFavourites;
import de.dratetia.spielende.models.AdapterRowGame;
import de.dratetia.spielende.models.AdapterRowHeader;

import gameportal.PortalServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for Start and the tests: starts the portal's stand-in on a free port, points the JVM's
 * HTTPS proxy at it and trusts its certificate, starts MainActivity under Robolectric, does the user's steps
 * through the app's views and menus, and tells what the screen shows.
 */
public class AppHost {

    public PortalServer portal;
    public ActivityController<MainActivity> main;
    public ActivityController<GameWebViewActivity> game;
    /**
     * Saved at construction so that online can put back the network that offline removed by
     * setting null.
     */
    private final NetworkInfo mNetwork = connectivity().getActiveNetworkInfo();

    public AppHost() throws Exception {
        // a new run of the app starts without the singleton that an earlier test left in this class loader
        Field instance = FavoritesStorage.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // set with a null object writes the static field. The name mInstance must match
        // FavoritesStorage's private field, or getDeclaredField throws NoSuchFieldException.
        instance.set(null, null);

        // Port 0 lets the system pick a free proxy port. port() reports the chosen one, and up
        // reuses it.
        portal = new PortalServer(0);
        // These settings are JVM-wide, so every HttpsURLConnection the app opens goes through this
        // portal and trusts its certificate. They must be set before setup, whose onCreate already
        // starts loading, and a later AppHost overwrites them with its own portal's.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(portal.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(portal.tls.getSocketFactory());
        // setup runs create, start, postCreate, resume and visible, so the fragment's first load
        // begins here, and settle waits for it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** Does one step: drawer NAME, search TERM, home, open N, star N, link URL, back, rotate, offline, online, down, up, retry. */
    public void step(String step) throws Exception {
        String word = step.split(" ")[0];
        String arg = step.substring(word.length()).trim();
        switch (word) {
            case "drawer":
                ListView drawer = main.get().findViewById(R.id.drawer_list);
                // The name must match a drawer entry exactly; indexOf gives -1 otherwise.
                int position = drawer().indexOf(arg);
                // performItemClick runs the ListView's click listener as a tap would, with the
                // position also passed as the id.
                drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
                break;
            case "search":
                // Robolectric builds no options menu for the framework's action bar: the host builds it as the window would
                Menu menu = new RoboMenu(main.get());
                // Calling onCreateOptionsMenu on this RoboMenu attaches the activity's listener to
                // this menu's SearchView. setQuery with submit true then fires onQueryTextSubmit.
                main.get().onCreateOptionsMenu(menu);
                SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
                search.setQuery(arg, true);
                break;
            // clickMenuItem reaches onOptionsItemSelected with the home id, as the up arrow would.
            case "home": shadowOf(main.get()).clickMenuItem(android.R.id.home); break;
            case "open":
                // A tap on the row should start GameWebViewActivity. getNextStartedActivity gives
                // that intent, and building from it hands the new activity the same url and name
                // extras.
                row(Integer.parseInt(arg)).performClick();
                Intent intent = shadowOf(main.get()).getNextStartedActivity();
                game = Robolectric.buildActivity(GameWebViewActivity.class, intent).setup();
                break;
            // Clicks the star view inside the row rather than the row, so it toggles the favourite
            // without opening the game.
            case "star": row(Integer.parseInt(arg)).findViewById(R.id.star).performClick(); break;
            // Calls the web view's client as WebView would for a tapped link; whether the link
            // loaded shows in getLastLoadedUrl.
            case "link": shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), arg); break;
            // Runs the game activity to its end and clears game, so screen describes the main list
            // again.
            case "back": game.pause().stop().destroy(); game = null; break;
            // Destroys and rebuilds MainActivity as a configuration change would; the retained
            // fragment outlives it.
            case "rotate": main.recreate(); break;
            case "offline": shadowOf(connectivity()).setActiveNetworkInfo(null); break;
            case "online": shadowOf(connectivity()).setActiveNetworkInfo(mNetwork); break;
            // down closes both portal ports, so the app's next request fails. up starts a fresh
            // server on the same proxy port, which the proxy property still names; its requests
            // list starts empty.
            case "down": portal.stop(); break;
            case "up": portal = new PortalServer(portal.port()); break;
            // Presses the positive button of the newest dialog, such as AlertDialogFragment's
            // retry; that dialog must be an AlertDialog or the cast throws.
            case "retry": ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        // Every step ends by settling, so the checks that follow see finished loads.
        settle();
    }

    /** The list's rows as the screen shows them: a header's title, a game's name (* when a favourite), an empty row's text. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads the adapter's rows directly, so every row appears in adapter order, not only the
        // ones on screen.
        for (AdapterBaseRow row : ((GameListAdapter) list().getAdapter()).adapterBaseRows) {
            if (row instanceof AdapterRowHeader) {
                rows.add("== " + ((AdapterRowHeader) row).getTitle());
            }
            else if (row instanceof AdapterRowGame) {
                rows.add(((AdapterRowGame) row).getGame().getName() + (((AdapterRowGame) row).getFavored() ? " *" : ""));
            }
            else {
                // A row that is neither header nor game shows empty_favorites if it is a
                // favourites row, and empty_search_result otherwise.
                rows.add(main.get().getString(row instanceof AdapterRowEmptyFavourites ? R.string.empty_favorites : R.string.empty_search_result));
            }
        }
        return rows;
    }

    public List<String> drawer() {
        // Reads the names through the ListView, so it reflects whatever updateCategories last put
        // in the adapter.
        ListView drawer = main.get().findViewById(R.id.drawer_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            names.add(((AdapterCategory) drawer.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** The alert that is open, as "title: message", or null. */
    public String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded to skip the loading indicator.
        // Only the newest dialog is checked, so an older alert behind it is not reported.
        if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        return shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage();
    }

    public String screen() {
        // With no game open the text reads "title: …", "drawer: Favorites | Arcade | …", then "0.
        // == Arcade", "1. Pac Muncher" and so on, one line each; an open alert adds "alert: title:
        // message".
        StringBuilder screen = new StringBuilder();
        if (game != null) {
            screen.append("title: ").append(game.get().getTitle())
                    .append("\nloaded: ").append(shadowOf(webView()).getLastLoadedUrl())
                    .append("\nnow: ").append(webView().getUrl());
        }
        else {
            screen.append("title: ").append(main.get().getTitle()).append("\ndrawer: ").append(String.join(" | ", drawer()));
            List<String> rows = rows();
            for (int i = 0; i < rows.size(); i++) {
                screen.append("\n").append(i).append(". ").append(rows.get(i));
            }
        }
        if (alert() != null) {
            screen.append("\nalert: ").append(alert());
        }
        return screen.toString();
    }

    public WebView webView() {
        // The activity sets the WebView itself as its content, so it is the first child of
        // android.R.id.content.
        return (WebView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    public RecyclerView list() {
        return main.get().findViewById(R.id.game_list);
    }

    private View row(int position) throws Exception {
        // RecyclerView binds holders only for rows near the screen. Scrolling and settling first
        // makes a holder exist for the position; otherwise findViewHolderForAdapterPosition would
        // return null.
        list().scrollToPosition(position);
        settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Lets the loading finish: the AsyncTask's request and whatever it posts to the main looper. */
    private void settle() throws InterruptedException {
        // Runs the posted main-thread tasks, then returns as soon as no ProgressDialog shows.
        // While one shows, the background request is still running, so it sleeps 10 ms and tries
        // again. After 1000 tries, about ten seconds, it returns without a word.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog && dialog.isShowing())) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
