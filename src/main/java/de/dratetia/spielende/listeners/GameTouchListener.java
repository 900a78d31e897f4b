package de.dratetia.spielende.listeners;

import android.view.View;

/**
 * Callbacks for taps on a game entry; both pass the touched view and game id.
 */
public interface GameTouchListener
{
	void onItemClick(View pView, int pGameId);
	void onIconClick(View pView, int pGameId);
}
