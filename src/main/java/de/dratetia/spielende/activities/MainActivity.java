/*
 * The main screen pairs a category drawer with a retained GameListFragment that shows the games.
 * The fragment keeps the loaded data and fills the drawer through the public updateCategories. On
 * a recreated activity this class refills the drawer straight from the fragment. Drawer taps, a
 * submitted search and the up button each become one call on the fragment. The imprint entry is
 * the exception: it opens a dialog here.
 */
package de.dratetia.spielende.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import de.dratetia.spielende.BuildConfig;
import de.dratetia.spielende.FavoritesStorage;
import de.dratetia.spielende.R;
import de.dratetia.spielende.adapters.CategoriesAdapter;
import de.dratetia.spielende.fragments.GameListFragment;
import de.dratetia.spielende.models.AdapterCategory;

import java.util.ArrayList;

/**
 * Hosts the game list with a drawer of categories and a search in the action bar.
 */
public class MainActivity extends FragmentActivity {

    private static final String FRAGMENT_TAG = "gamelist";

    private DrawerLayout        mDrawerLayout;
    private CategoriesAdapter   mCategoriesAdapter;
    private GameListFragment    mGameListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first on every creation, before the layout and the fragment exist, so anything they
        // set up can already use FavoritesStorage.
        FavoritesStorage.initialize(this);
        setContentView(R.layout.activity_main);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // the drawer keeps its own list, as the fragment hands on the same list after each load
        mCategoriesAdapter = new CategoriesAdapter(this, new ArrayList<AdapterCategory>());
        mDrawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(mCategoriesAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem gives the AdapterCategory of the tapped row; its type alone decides what
                // selectCategory does.
                selectCategory(mCategoriesAdapter.getItem(position));
            }
        });

        // the fragment is retained, so a recreated activity finds it with its data
        FragmentManager fm = getSupportFragmentManager();
        mGameListFragment = (GameListFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        // Null on a first start: a new fragment is added, and the drawer stays empty until its
        // data arrives. When the fragment is found, its data survived, and only the drawer of this
        // new activity needs filling.
        if (mGameListFragment == null) {
            mGameListFragment = new GameListFragment();
            // commit only schedules the add, so the fragment is not yet attached when onCreate
            // returns.
            fm.beginTransaction().add(R.id.content, mGameListFragment, FRAGMENT_TAG).commit();
        }
        else {
            updateCategories(mGameListFragment.getCategoriesData());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The action view exists only once the menu is inflated, so the listener is attached here
        // and not in onCreate.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                mGameListFragment.startSearch(query);
                // true tells the SearchView the query is handled, so it does not run its own
                // default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // false lets the SearchView treat typing its usual way; only a submit starts a
                // search.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives here as android.R.id.home. It returns the
        // fragment to its home list instead of leaving the activity.
        if (item.getItemId() == android.R.id.home) {
            mGameListFragment.showHome();
            return true;
        }
        // Any other item goes to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing first keeps repeated loads from piling up duplicate entries. The drawer then shows
     * the given items in the given order, such as Favorites, the categories, then Imprint.
     */
    public void updateCategories(ArrayList<AdapterCategory> categories) {
        mCategoriesAdapter.clear();
        mCategoriesAdapter.addAll(categories);
    }

    private void selectCategory(AdapterCategory category) {
        // A type matching none of the three cases does nothing, but the drawer is still closed.
        switch (category.getType()) {
            case AdapterCategory.TYPE_FAVOURITE: mGameListFragment.showFavorites(); break;
            case AdapterCategory.TYPE_CATEGORY: mGameListFragment.showCategory(category.getId()); break;
            case AdapterCategory.TYPE_IMPRINT: showImprint(); break;
        }
        mDrawerLayout.closeDrawers();
    }

    private void showImprint() {
        // The message is filled with the app name and the build's version name, giving for example
        // "Spielende, version 1.0". The OK button has no listener, so it only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.imprint_title)
                .setMessage(getString(R.string.imprint_message, getString(R.string.app_name), BuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
