/*
 * Row carrying a title string alongside the inherited section position, both set once.
 */
package de.dratetia.spielende.models;

public class AdapterRowHeader extends AdapterBaseRow
{
	private String mTitle;
	
	public AdapterRowHeader(String pTitle, int pSectionFirstPosition)
	{
		super(pSectionFirstPosition);
		mTitle = pTitle;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
}
