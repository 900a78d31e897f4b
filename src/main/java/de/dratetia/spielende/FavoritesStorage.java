/*
 * Keeps a set of favourite game ids in the private "favorites" preferences as one comma-separated
 * string under the key "fav". Each read parses that string again, and toggle rewrites the whole
 * string. The shared instance must be created through initialize with an Activity before
 * getInstance is used; until then getInstance returns null.
 */
package de.dratetia.spielende;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class FavoritesStorage {

    // singleton
    private static FavoritesStorage mInstance = null;

    /**
    * Initialize instance for FavoritesStorage
    * if instanced already do nothing
    * */
    public static FavoritesStorage initialize(Activity activity) {
        // Later calls with a different Activity are ignored, and the first instance is returned.
        if (mInstance == null) {
            mInstance = new FavoritesStorage(activity);
        }
        return mInstance;
    }

    /**
     * Get instance of FavoritesStorage
     * */
    public static FavoritesStorage getInstance() {
        return mInstance;
    }


    private FavoritesStorage(Activity activity){
        mPrefs = activity.getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    private SharedPreferences mPrefs;


    /**
    * Check if a game id is in Favorites
    * */
    public boolean contains (int value) {
        // The list is parsed from preferences on every call, so the result always reflects the
        // last toggle.
        return mInstance.getFavorites().contains(value);
    }


    /**
     * Toggle a game id in Favorites
     * */
    public void toggle (int value) {
        ArrayList<Integer> list = mInstance.getFavorites();
        if (list.contains(value)) {
            // The value is turned into a position first so that remove(int) deletes that entry.
            // For example, in [3, 7], toggling 7 removes position 1 and leaves [3].
            int index = list.indexOf(value);
            list.remove(index);
        }
        else {
            list.add(value);
        }

        // Every id is followed by a comma, so [3, 7] is stored as "3,7,". An empty list is stored
        // as "".
        String fav = "";
        for(Integer game : list){
            fav += game + ",";
        }

        // apply() commits the change in the background, but later reads through the same
        // SharedPreferences see the new value at once.
        mPrefs.edit().putString("fav", fav).apply();
    }


    public ArrayList<Integer> all () {
        return getFavorites();
    }


    private ArrayList<Integer> getFavorites () {

        String fav = mPrefs.getString("fav", "");

        // The tokenizer skips the trailing comma and empty segments, so "" gives an empty list and
        // "3,7," gives [3, 7].
        StringTokenizer st = new StringTokenizer(fav, ",");
        ArrayList<Integer> list = new ArrayList<Integer>();
        while (st.hasMoreTokens()) {
            list.add(Integer.parseInt(st.nextToken()));
        }

        return list;
    }
}
