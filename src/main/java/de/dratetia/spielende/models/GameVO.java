/*
 * Holds a game's id, name, image and url, all set once by the constructor; no setter changes them
 * later.
 */
package de.dratetia.spielende.models;

public class GameVO
{
	private int mId;
	private String mName;
	private String mImage;
	private String mUrl;
	
	public GameVO(int pId, String pName, String pImage, String pUrl)
	{
		mId = pId;
		mName = pName;
		mImage = pImage;
		mUrl = pUrl;
	}
	
	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public String getImage()
	{
		return mImage;
	}

	public String getUrl()
	{
		return mUrl;
	}
}
