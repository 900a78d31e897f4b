/*
 * Row wrapping one game plus a mutable favourite flag that callers set after construction.
 */
package de.dratetia.spielende.models;

public class AdapterRowGame extends AdapterBaseRow
{
	private GameVO mGame;
	/**
	 * Starts false; the constructor leaves it unset.
	 */
	private boolean mFavored;
	
	public AdapterRowGame(GameVO pGame, int pSectionFirstPosition)
	{
		super(pSectionFirstPosition);
		mGame = pGame;
	}

	public GameVO getGame()
	{
		return mGame;
	}

	public boolean getFavored()
	{
		return mFavored;
	}
	
	public void setFavored(boolean bool)
	{
		mFavored = bool;
	}
}
