/*
 * Plain holder for one store item's ID, price, description, title and type.
 */
package com.dalsalix.iab;

public class ItemData {
	public String ID;
	public String Price;
	public String Desc;
	public String Title;
	public String Type;
}
