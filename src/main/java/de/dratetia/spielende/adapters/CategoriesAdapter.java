package de.dratetia.spielende.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.dratetia.spielende.R;
import de.dratetia.spielende.models.AdapterCategory;

import java.util.ArrayList;

/**
 * Passes resource id 0 because getView inflates its own layout.
 */
public class CategoriesAdapter extends ArrayAdapter<AdapterCategory> {

    public CategoriesAdapter(Context context, ArrayList<AdapterCategory> categories) {
        super(context, 0, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        AdapterCategory category = getItem(position);
        // Inflate the view; its root is the text view
        View view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);

        // The cast requires drawer_list_item to have a TextView root. convertView is not reused,
        // so every call inflates a new view.
        TextView item = (TextView) view;
        item.setText(category.getName());

        // Return the completed view to render on screen
        return view;
    }

}
