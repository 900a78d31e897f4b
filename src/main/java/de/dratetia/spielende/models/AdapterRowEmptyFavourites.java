/*
 * Marker row carrying no data beyond the inherited section position.
 */
package de.dratetia.spielende.models;

public class AdapterRowEmptyFavourites extends AdapterBaseRow
{
	
	public AdapterRowEmptyFavourites(int pSectionFirstPosition)
	{
		super(pSectionFirstPosition);
	}
}
