/*
 * Empty class with no fields or methods; it holds no data.
 */
package de.dratetia.spielende.models;

public class HeaderVO
{
}
