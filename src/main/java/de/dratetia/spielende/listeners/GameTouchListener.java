package de.dratetia.spielende.listeners;

import android.view.View;

/**
 * Callbacks for taps on a game entry; both pass the touched view and its adapter position.
 */
public interface GameTouchListener
{
	void onItemClick(View pView, int pPosition);
	void onIconClick(View pView, int pPosition);
}
