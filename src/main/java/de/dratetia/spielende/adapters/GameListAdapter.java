/*
 * Shows a sectioned grid of headers, games and empty-state placeholders in a RecyclerView. The
 * layout for each row is chosen from the runtime class of its entry in adapterBaseRows. Binding
 * sets up grid parameters for that layout, with a column count that depends on the tablet flag and
 * the orientation. Bound data comes only from header and game rows. Clicks go to the
 * GameTouchListener that was set before the holders were created, and it receives the star and the
 * rest of the row as separate events.
 */
package de.dratetia.spielende.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.squareup.picasso.Picasso;
import com.tonicartos.superslim.GridSLM;

import de.dratetia.spielende.DynamicHeightImageView;
import de.dratetia.spielende.R;
import de.dratetia.spielende.listeners.GameTouchListener;
import de.dratetia.spielende.models.AdapterBaseRow;
import de.dratetia.spielende.models.AdapterRowEmptyFavourites;
import de.dratetia.spielende.models.AdapterRowGame;
import de.dratetia.spielende.models.AdapterRowHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for list of Games
 */

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameViewHolder> {

    /**
     * Each constant is returned by getItemViewType for one row class and read back by
     * onCreateViewHolder to pick the layout.
     */
    private static final int VIEW_TYPE_HEADER      = 0x00;
    private static final int VIEW_TYPE_GAME        = 0x01;
    private static final int VIEW_TYPE_EMPTY_FAVORITES = 0x02;
    private static final int VIEW_TYPE_EMPTY_SEARCH_RESULT = 0x03;


    public List<AdapterBaseRow> adapterBaseRows = new ArrayList<>();
    private GameTouchListener mListener;
    // context for adapter
    private Context mContext;

    public GameListAdapter (List<AdapterBaseRow> adapterBaseRows) {

        // The caller's list is kept by reference, so changes made to it later are shown after the
        // adapter is notified.
        this.adapterBaseRows = adapterBaseRows;
    }


    public void setGameTouchListener (GameTouchListener listener) {
        mListener = listener;
    }


    @Override
    public GameViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {

        // set context
        mContext = parent.getContext();

        // The final else covers every other viewType, so root is always assigned before it is
        // returned.
        View root = null;

        if (viewType == VIEW_TYPE_HEADER) {

            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.gamelist_header, parent, false);
        }
        else if (viewType == VIEW_TYPE_GAME) {

            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.gamelist_item, parent, false);
        }
        else if (viewType == VIEW_TYPE_EMPTY_FAVORITES) {

            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.gamelist_empty_favorites, parent, false);
        }
        else { // viewType == VIEW_TYPE_EMPTY_SEARCH_RESULT

            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.gamelist_empty_search_result, parent, false);
        }

        // The listener is captured here, so holders created before setGameTouchListener keep the
        // listener that was current when they were created.
        return new GameViewHolder(root, mListener);
    }


    @Override
    public int getItemViewType (int position) {

        int ret;
        AdapterBaseRow wrapper = adapterBaseRows.get(position);

        if (wrapper instanceof AdapterRowHeader) {

            ret = VIEW_TYPE_HEADER;
        }
        else if (wrapper instanceof AdapterRowGame) {

            ret = VIEW_TYPE_GAME;
        }
        else if (wrapper instanceof AdapterRowEmptyFavourites) {

            ret = VIEW_TYPE_EMPTY_FAVORITES;
        }
        else {

            ret = VIEW_TYPE_EMPTY_SEARCH_RESULT;
        }

        return ret;
    }


    @Override
    public void onBindViewHolder (GameViewHolder holder, int position) {

        AdapterBaseRow wrapper = adapterBaseRows.get(position);
        final View itemView = holder.itemView;

        // Configure the layout parameters of the view for the library.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        lp.setSlm(GridSLM.ID);
        // mContext is set in onCreateViewHolder, and RecyclerView always creates a holder before
        // binding it.
        Configuration cfg = mContext.getResources().getConfiguration();
        boolean tabletSize = mContext.getResources().getBoolean(R.bool.isTablet);

        // set number of columns depending on screensize and orientation
        int numColumns;
        // Column counts: a tablet uses 3 in portrait and 6 in landscape, and other devices use 2
        // in portrait and 3 in landscape.
        if (tabletSize) {

            if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                numColumns = 3;
            }
            else {
                numColumns = 6;
            }
        }
        else {

            if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                numColumns = 2;
            }
            else {
                numColumns = 3;
            }
        }

        lp.setNumColumns(numColumns);

        if (wrapper instanceof AdapterRowHeader) {

            AdapterRowHeader adapterRowHeader = (AdapterRowHeader) wrapper;
            holder.header.setText(adapterRowHeader.getTitle());
        }
        else if (wrapper instanceof AdapterRowGame) {

            AdapterRowGame adapterRowGame = (AdapterRowGame) wrapper;
            Uri uri = Uri.parse(adapterRowGame.getGame().getImage());

            Context context = holder.image.getContext();
            Picasso.with(context).load(uri).into(holder.image);
            // For example, an image 200 px wide is shown 150 px high.
            holder.image.setRatio(0.75f); // height = width * 0.75

            holder.name.setText(adapterRowGame.getGame().getName());

            // Only the star icon reflects the favourite flag. The flag is read from the row model
            // and not from storage.
            if (adapterRowGame.getFavored()) {
                holder.star.setImageResource(R.drawable.ic_star_on);
            }
            else {
                holder.star.setImageResource(R.drawable.ic_star_off);
            }
        }

        // Set the layout params
        lp.setFirstPosition(wrapper.sectionFirstPosition);
        // sectionFirstPosition ties the row to its section's first row. The edited params are set
        // back on the view so that the layout uses them.
        itemView.setLayoutParams(lp);
    }


    @Override
    public int getItemCount () {
        return adapterBaseRows.size();
    }


    class GameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // Header
        @Optional @InjectView(R.id.txt_header)
        TextView header;

        // Game
        @Optional @InjectView(R.id.image)
        DynamicHeightImageView image;

        @Optional @InjectView(R.id.name)
        TextView name;

        @Optional @InjectView(R.id.star)
        ImageView star;

        @Optional @InjectView(R.id.game_wrapper)
        FrameLayout game_wrapper;

        private GameTouchListener mListener;

        /**
         * Fields whose ids are absent from the inflated layout stay null. The header layout, for
         * example, has no star.
         */
        GameViewHolder (View itemView, GameTouchListener listener) {

            super(itemView);
            ButterKnife.inject(this, itemView);
            mListener = listener;

            itemView.setOnClickListener(this);

            if (star != null) {
                star.setOnClickListener(this);
            }
        }


        @Override
        public void onClick (View v) {

            // A tap on the star is reported as an icon click. A tap anywhere else on the row is
            // reported as an item click at the holder's current adapter position.
            if (star != null && v.getId() == star.getId()) {
                mListener.onIconClick(v, getAdapterPosition());
            }
            else {
                mListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
