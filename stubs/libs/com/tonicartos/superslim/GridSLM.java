/*
 * Stand-in for SuperSLiM's grid section layout, which no registry serves: its layout params keep the values
 * they are given; the stand-in LayoutManager lays the rows out one under another.
 */
package com.tonicartos.superslim;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class GridSLM {

    public static final String ID = "grid";

    public static class LayoutParams extends RecyclerView.LayoutParams {

        private String mSlm;
        private int mNumColumns;
        private int mFirstPosition;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            return source instanceof LayoutParams ? (LayoutParams) source : new LayoutParams(source);
        }

        public void setSlm(String slm) {
            mSlm = slm;
        }

        /**
         * Only stored and never read, whereas SuperSLiM's grid lays a section out in this many
         * columns.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public void setFirstPosition(int firstPosition) {
            mFirstPosition = firstPosition;
        }
    }
}
