/*
 * Stand-in for SuperSLiM's layout manager, which no registry serves: it hands on to RecyclerView's own
 * LinearLayoutManager, so the rows stand one under another.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }
}
