/*
 * Holds a category's type code, name and optional id, fixed at construction and read through
 * getters.
 */
package de.dratetia.spielende.models;

public class AdapterCategory
{
	/**
	 * Allowed type codes; the constructors store pType without checking it.
	 */
	public final static int TYPE_FAVOURITE = 1;
	public final static int TYPE_CATEGORY = 2;
	public final static int TYPE_IMPRINT = 3;
	
	private int mType;
	private String mName;
	/**
	 * Left at 0 by the two-argument constructor, which never assigns it.
	 */
	private int mId;
	
	/**
	 * 
	 * @param pType TYPE_FAVOURITE, TYPE_CATEGORY or TYPE_IMPRINT
	 */
	public AdapterCategory(int pType, String pName, int pId)
	{
		mType = pType;
		mName = pName;
		mId = pId;
	}
	/**
	 * 
	 * @param pType TYPE_FAVOURITE, TYPE_CATEGORY or TYPE_IMPRINT
	 */
	public AdapterCategory(int pType, String pName)
	{
		mType = pType;
		mName = pName;
	}

	
	public int getType()
	{
		return mType;
	}

	public String getName()
	{
		return mName;
	}

	public int getId()
	{
		return mId;
	}
}
