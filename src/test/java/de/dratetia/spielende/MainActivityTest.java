/*
 * Drives the app end to end under Robolectric against the local portal. Each test gets a fresh
 * AppHost, feeds it step strings and checks the rows, the drawer, the alerts and the requests the
 * portal logged. Expected names, ids and counts follow the portal's catalogue. stop closes the
 * portal and puts back the default locale, which the home test changes.
 */
package de.dratetia.spielende;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import de.dratetia.spielende.adapters.GameListAdapter;
import de.dratetia.spielende.fragments.GameListFragment;
import de.dratetia.spielende.models.AdapterBaseRow;
import de.dratetia.spielende.models.AdapterRowHeader;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Favorites first and Imprint last, with the catalogue's categories between. Tests check the
     * drawer against this list after loads and a rotation.
     */
    private static final List<String> DRAWER = Arrays.asList("Favorites", "Arcade", "Puzzle", "Sports", "Imprint");

    /**
     * Taken when the test instance is made, so that stop can undo Locale.setDefault.
     */
    private final Locale mLocale = Locale.getDefault();
    private AppHost mHost;

    @Before
    public void start() throws Exception {
        mHost = new AppHost();
    }

    @After
    public void stop() throws Exception {
        // Frees the portal's ports. The JVM-wide proxy settings stay as they are until the next
        // AppHost replaces them.
        mHost.portal.stop();
        Locale.setDefault(mLocale);
    }

    @Test
    public void homeListsEachCategoryUnderItsHeaderAndFillsTheDrawer() throws Exception {
        // Brick Breaker sits under both Arcade and Puzzle, so a game may appear in more than one
        // section.
        assertEquals(Arrays.asList("== Arcade", "Pac Muncher", "Space Blaster", "Brick Breaker", "== Puzzle", "Sudoku Daily",
                "Block Drop", "Brick Breaker", "== Sports", "Penalty Kick", "Mini Golf"), mHost.rows());
        List<AdapterBaseRow> rows = ((GameListAdapter) mHost.list().getAdapter()).adapterBaseRows;
        // Each row's sectionFirstPosition must be the index of the nearest header at or above it.
        // Sudoku Daily at 5 points to 4, and Mini Golf at 10 points to 8.
        int header = 0;
        for (int i = 0; i < rows.size(); i++) {
            header = rows.get(i) instanceof AdapterRowHeader ? i : header;
            assertEquals(header, rows.get(i).sectionFirstPosition);
        }
        assertEquals(DRAWER, mHost.drawer());
        // The trailing space is the empty body of the GET. "en" is the default locale's language,
        // as the "de" request after the change shows.
        assertEquals("GET /v2/app/en/start/androidapp.xml ", mHost.portal.requests.get(0));

        Locale.setDefault(Locale.GERMANY);
        mHost.step("home");
        assertEquals("GET /v2/app/de/start/androidapp.xml ", last(mHost.portal.requests));
    }

    @Test
    public void categoryShowsOnlyItsGamesAndTheDrawerStaysThroughARotation() throws Exception {
        mHost.step("drawer Puzzle");
        assertEquals(Arrays.asList("Sudoku Daily", "Block Drop", "Brick Breaker"), mHost.rows());
        assertEquals(DRAWER, mHost.drawer());

        mHost.step("rotate");
        assertEquals(Arrays.asList("Sudoku Daily", "Block Drop", "Brick Breaker"), mHost.rows());
        assertEquals(DRAWER, mHost.drawer());
        // Only two requests, the start and the category: the rotation reuses the retained
        // fragment's data instead of loading again.
        assertEquals(2, mHost.portal.requests.size());
    }

    @Test
    public void searchListsTheMatchingGamesOrTheEmptyResult() throws Exception {
        mHost.step("search PAC");
        // The match ignores case and looks inside names, so "PAC" also finds "Space Blaster".
        assertEquals(Arrays.asList("Pac Muncher", "Space Blaster"), mHost.rows());
        assertEquals("POST /v2/app/en/search.xml searchterm=PAC", last(mHost.portal.requests));

        mHost.step("search chess");
        // No match leaves a single row holding the empty-search text.
        assertEquals(Arrays.asList(mHost.main.get().getString(R.string.empty_search_result)), mHost.rows());
    }

    @Test
    public void starTogglesAFavouriteThatOutlastsAReloadAndARestart() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE);
        mHost.step("star 1");
        assertEquals("Pac Muncher *", mHost.rows().get(1));
        // Pac Muncher has id 3. Favourites are stored as ids each followed by a comma, so one is
        // "3," and none is "".
        assertEquals("3,", prefs.getString("fav", null));

        mHost.step("home");
        assertEquals("Pac Muncher *", mHost.rows().get(1));
        mHost.portal.stop();
        // The new AppHost clears the FavoritesStorage singleton, so the star read back here comes
        // from the preferences.
        mHost = new AppHost();
        assertEquals("Pac Muncher *", mHost.rows().get(1));

        mHost.step("star 1");
        assertEquals("Pac Muncher", mHost.rows().get(1));
        assertEquals("", prefs.getString("fav", null));
    }

    @Test
    public void favouritesListTheStarredGamesOrTheEmptyRow() throws Exception {
        mHost.step("drawer Favorites");
        assertEquals(Arrays.asList(mHost.main.get().getString(R.string.empty_favorites)), mHost.rows());
        // An empty favourites list sends no request; the count stays at the start's one.
        assertEquals(1, mHost.portal.requests.size());

        mHost.step("home");
        // On the home list, row 1 is Pac Muncher (id 3) and row 6 is Block Drop (id 17). The
        // favourites view then posts both ids to games.xml.
        mHost.step("star 1");
        mHost.step("star 6");
        mHost.step("drawer Favorites");
        assertEquals(Arrays.asList("Pac Muncher *", "Block Drop *"), mHost.rows());
        assertEquals("POST /v2/app/en/games.xml games[]=3&games[]=17", last(mHost.portal.requests));
        assertEquals(DRAWER, mHost.drawer());
    }

    @Test
    public void openedGameLoadsItsUrlAndOnlyLinksOnItsBaseDomain() throws Exception {
        // Row 2 of the home list is Space Blaster.
        mHost.step("open 2");
        assertEquals("Space Blaster", mHost.game.get().getTitle());
        assertEquals("https://games.gameportal.example/space-blaster/", mHost.game.get().getIntent().getStringExtra("url"));
        assertTrue(mHost.webView().getSettings().getJavaScriptEnabled());
        assertEquals("https://games.gameportal.example/space-blaster/", shadowOf(mHost.webView()).getLastLoadedUrl());

        // The game's host is games.gameportal.example. A link on www of the same base domain
        // loads, while one on another domain leaves the last loaded url unchanged.
        mHost.step("link https://www.gameportal.example/scores");
        assertEquals("https://www.gameportal.example/scores", shadowOf(mHost.webView()).getLastLoadedUrl());
        mHost.step("link https://ads.example/offer");
        assertEquals("https://www.gameportal.example/scores", shadowOf(mHost.webView()).getLastLoadedUrl());
    }

    @Test
    public void baseDomainKeepsAOneDotHostWholeAndTreatsAHostlessUrlAsOutside() {
        WebView view = new WebView(mHost.main.get());
        GameWebViewClient client = new GameWebViewClient("gameportal.example") {};

        // mailto has no host, so it counts as outside: the call returns true and loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@gameportal.example"));
        assertNull(shadowOf(view).getLastLoadedUrl());
        // A one-dot host is its own base domain, so the m. host counts as inside and loads.
        client.shouldOverrideUrlLoading(view, "http://m.gameportal.example/");
        assertEquals("http://m.gameportal.example/", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void offlineAndServerDownShowAlertsAndRetryLoadsOnceOnline() throws Exception {
        mHost.step("offline");
        // With no active network, choosing a category shows the no-connection alert.
        mHost.step("drawer Sports");
        assertEquals("No internet connection: Please connect to the internet and try again.", mHost.alert());

        mHost.step("online");
        // retry repeats the failed request for Sports; its two games show it ran.
        mHost.step("retry");
        assertNull(mHost.alert());
        assertEquals(Arrays.asList("Penalty Kick", "Mini Golf"), mHost.rows());

        mHost.step("down");
        mHost.step("home");
        // A request to a stopped server gives the load-failure alert, not the offline one.
        assertEquals("Loading failed: The games could not be loaded. Please try again.", mHost.alert());
    }

    @Test
    public void aRunningLoadFillsTheListOnlyWhenDoneAndMovesItsDialogToTheRotatedActivity() throws Exception {
        // The paused executor holds AsyncTask background work until runAll, which catches the load
        // midway.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        GameListFragment games = (GameListFragment) mHost.main.get().getSupportFragmentManager().findFragmentByTag("gamelist");
        // Category id 2 is Puzzle, as the expected rows show.
        games.showCategory(2);
        Dialog loading = ShadowDialog.getLatestDialog();

        mHost.main.recreate();
        // After recreate the old activity's progress dialog is closed and a new one shows on the
        // rebuilt activity.
        assertFalse(loading.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        background.runAll();
        // runAll finishes only the background part; the list stays empty until the main looper
        // runs the posted result.
        assertEquals(Arrays.asList(), mHost.rows());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Sudoku Daily", "Block Drop", "Brick Breaker"), mHost.rows());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imprintShowsTheAppAndItsVersion() throws Exception {
        mHost.step("drawer Imprint");
        assertEquals("Imprint: Spielende, version " + BuildConfig.VERSION_NAME, mHost.alert());
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
