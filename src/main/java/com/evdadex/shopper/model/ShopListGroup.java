/*
 * Holds a named group of shopping-list items and keeps every item's group name equal to the
 * group's name. The two-argument constructor, setName and setItems each copy Name into all current
 * items, and a null item list becomes an empty one.
 */
package com.evdadex.shopper.model;

import java.util.ArrayList;

public class ShopListGroup
{
	private String ID;
	private String Name;
	private ArrayList<ShopListItem> Items;

	public ShopListGroup()
	{
		Items = new ArrayList<ShopListItem>();
	}

	public ShopListGroup(String id, String name, ArrayList<ShopListItem> items)
	{
		ID = id;
		Name = name;
		Items = items;
		if ( Items == null )
			Items = new ArrayList<ShopListItem>();
		for ( ShopListItem item: Items )
			item.setGroupName(Name);
	}

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		ID = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
		for ( ShopListItem item: Items )
			item.setGroupName(Name);
	}

	public ArrayList<ShopListItem> getItems() {
		return Items;
	}

	public void setItems(ArrayList<ShopListItem> items) {
		// The list is stored, not copied, so items added to it later get no group name until
		// setName or setItems runs again.
		Items = items;
		if ( Items == null )
			Items = new ArrayList<ShopListItem>();
		for ( ShopListItem item: Items )
			item.setGroupName(Name);
	}


}
