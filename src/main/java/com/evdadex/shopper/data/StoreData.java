/*
 * Maps store area codes to item group names: "0" to "3" give fixed names, any other number gives
 * an empty string, and a non-numeric area such as "Deli" is returned unchanged.
 */
package com.evdadex.shopper.data;

public class StoreData 
{
	public static String GetDefaultItemGroup()
	{
		return "Grocery";
	}

	//=	////////////////////////////////////////////////////////////////////////////////////////////
	public static String GetItemGroupByArea(String area)
	{
		try
		{
			switch(Integer.parseInt(area))
			{
				case 0:		return "Produce";
				case 1:		return "Meat";
				case 2:		return "Beverages";
				case 3:		return "Grocery";
				default:	return "";
			}
		}catch(Exception ex){}
		return area;
	}
}
