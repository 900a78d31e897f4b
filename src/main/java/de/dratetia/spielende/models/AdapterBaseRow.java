/*
 * Base row type holding one public, mutable section-start position set at construction.
 */
package de.dratetia.spielende.models;

public class AdapterBaseRow
{
	public int sectionFirstPosition;
	
	public AdapterBaseRow(int pSectionFirstPosition)
	{
		sectionFirstPosition = pSectionFirstPosition;
	}
	
	
}
