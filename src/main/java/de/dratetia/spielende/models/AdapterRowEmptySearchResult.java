/*
 * Marker row carrying nothing beyond the inherited section position.
 */
package de.dratetia.spielende.models;

public class AdapterRowEmptySearchResult extends AdapterBaseRow
{
	
	public AdapterRowEmptySearchResult(int pSectionFirstPosition)
	{
		super(pSectionFirstPosition);
	}
}
