/*
 * Binds a GameListAdapter.GameViewHolder's view fields to the views with matching ids inside a
 * row's root view. Every lookup is optional, so a field whose id is missing from the inflated
 * layout is left null instead of causing a failure. inject fills the header, image, name, star and
 * game_wrapper fields. reset sets them all back to null.
 */
package de.dratetia.spielende.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.dratetia.spielende.DynamicHeightImageView;
import de.dratetia.spielende.R;

public class GameListAdapter$GameViewHolder$$ViewInjector<T extends GameListAdapter.GameViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.txt_header, null);
    // castView casts the found view to the field's type, and the quoted text names the field in
    // any error message.
    target.header = finder.castView(view, R.id.txt_header, "field 'header'");
    view = finder.findOptionalView(source, R.id.image, null);
    target.image = finder.castView(view, R.id.image, "field 'image'");
    view = finder.findOptionalView(source, R.id.name, null);
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findOptionalView(source, R.id.star, null);
    target.star = finder.castView(view, R.id.star, "field 'star'");
    view = finder.findOptionalView(source, R.id.game_wrapper, null);
    target.game_wrapper = finder.castView(view, R.id.game_wrapper, "field 'game_wrapper'");
  }

  @Override public void reset(T target) {
    target.header = null;
    target.image = null;
    target.name = null;
    target.star = null;
    target.game_wrapper = null;
  }
}
