/*
 * Demo data for an ItemsListAdapter. FillDemoUPCs adds a fixed set of items. GenerateDemoUPCs
 * walks an adapter's groups and items and writes Java source lines in the same addItem form, so an
 * adapter's current contents come out as code in that shape. Neither method calls the other or
 * reads what it produces.
 */
package com.evdadex.shopper.data;

import com.evdadex.shopper.ItemsListAdapter;
import com.evdadex.shopper.model.ShopListGroup;
import com.evdadex.shopper.model.ShopListItem;

import java.math.BigDecimal;

//=	///////////////////////////////////////////////////////////////////////////////////////////////
public class TestData 
{
	//=	===========================================================================================
	public static String GenerateDemoUPCs(ItemsListAdapter adapter)
	{
		// Holds the generated lines. Each new line is put in front, so the text ends up in reverse
		// traversal order.
		String script = "";
		// Numbers the generated items from 1 in traversal order, apart from the items' own IDs;
		// since lines are put in front, the first line carries the highest number.
		int count = 1;
		
		for (int i=0; i<adapter.getGroupCount(); i++)
		{
			ShopListGroup group = (ShopListGroup)adapter.getGroup(i);
			
			for(ShopListItem item : group.getItems())
			{
				// Example: items X then Y give the line for 2 with Y, then the line for 1 with X,
				// each ending in a newline. Any type other than TYPE_ITEM_WISH is written as
				// TYPE_ITEM_NEED, the fifth argument is always an empty string, and the item
				// number is written both second and last. Quantity and amount are embedded as
				// string forms passed to new BigDecimal.
				script =  "adapter.addItem(new ShopListItem(" + count++ + "," + "\"" + item.getNo() + "\"," +
						(item.getType() == ShopListItem.TYPE_ITEM_WISH ? 
										"ShopListItem.TYPE_ITEM_WISH" : "ShopListItem.TYPE_ITEM_NEED") + ",\"" + 
						item.getName() + "\",\"\"," +
						"new BigDecimal(\"" + item.getQuantity() + "\"),new BigDecimal(\"" + item.getAmount() + "\"),\"" +
						item.getNote() + "\",\"" + item.getGroupName() + "\",\"" + item.getNo() + "\"));\n"
						+ script;
			}
		}
		
		// An adapter with no groups, or only empty groups, gives an empty string.
		return script;
	}

	//=	===========================================================================================
	public static void FillDemoUPCs(ItemsListAdapter adapter)
	{
		// Adds 28 items with IDs 1 to 28, in the argument order that GenerateDemoUPCs writes: ID,
		// number, type, name, empty string, quantity, amount, note, group name, and number again.
		adapter.addItem(new ShopListItem(1,"012000001802",ShopListItem.TYPE_ITEM_NEED,"13.7z Frap Coffee","",new BigDecimal("1"),new BigDecimal("2.49"),"","Dairy & Frozen food","012000001802"));
		// Items without a number pass an empty string in both number positions. Where a number is
		// given, the last argument repeats it.
		adapter.addItem(new ShopListItem(2,"",ShopListItem.TYPE_ITEM_NEED,"Milk","",new BigDecimal("1"),new BigDecimal("2.99"),"organic","Dairy & Frozen food",""));
		adapter.addItem(new ShopListItem(3,"013800151735",ShopListItem.TYPE_ITEM_NEED,"Fb Pepp Pizza","",new BigDecimal("1"),new BigDecimal("8.49"),"","Dairy & Frozen food","013800151735"));
		adapter.addItem(new ShopListItem(4,"",ShopListItem.TYPE_ITEM_WISH,"Ice Cream","",new BigDecimal("1"),new BigDecimal("3.29"),"","Dairy & Frozen food",""));
		adapter.addItem(new ShopListItem(5,"",ShopListItem.TYPE_ITEM_WISH,"Grapes","",new BigDecimal("1"),new BigDecimal("0.99"),"","Produce",""));
		adapter.addItem(new ShopListItem(6,"",ShopListItem.TYPE_ITEM_WISH,"Watermelon","",new BigDecimal("1"),new BigDecimal("2.29"),"seedless","Produce",""));
		adapter.addItem(new ShopListItem(7,"",ShopListItem.TYPE_ITEM_NEED,"Red Potatoes","",new BigDecimal("1"),new BigDecimal("2.75"),"","Produce",""));
		adapter.addItem(new ShopListItem(8,"",ShopListItem.TYPE_ITEM_WISH,"Asparagus","",new BigDecimal("1"),new BigDecimal("4.99"),"","Produce",""));
		adapter.addItem(new ShopListItem(9,"",ShopListItem.TYPE_ITEM_NEED,"Iceberg Lettuce","",new BigDecimal("2"),new BigDecimal("1.39"),"","Produce",""));
		// Quantities and amounts are built from decimal strings, so the values are exact and have
		// no binary rounding.
		adapter.addItem(new ShopListItem(10,"",ShopListItem.TYPE_ITEM_WISH,"Salmon","",new BigDecimal("4"),new BigDecimal("7.99"),"if wild","Meat",""));
		adapter.addItem(new ShopListItem(11,"",ShopListItem.TYPE_ITEM_NEED,"Ground Beef","",new BigDecimal("2"),new BigDecimal("3.99"),"","Meat",""));
		// The group names here match those StoreData.GetItemGroupByArea returns, except "Dairy &
		// Frozen food", which no area code maps to.
		adapter.addItem(new ShopListItem(12,"012000001307",ShopListItem.TYPE_ITEM_NEED,"20z Dt Pepsi","",new BigDecimal("1"),new BigDecimal("1.19"),"","Beverages","012000001307"));
		adapter.addItem(new ShopListItem(13,"025000005015",ShopListItem.TYPE_ITEM_NEED,"Minute Maid 100% Juice Orange Kids","",new BigDecimal("2"),new BigDecimal("1.89"),"","Beverages","025000005015"));
		adapter.addItem(new ShopListItem(14,"012000000508",ShopListItem.TYPE_ITEM_NEED,"12z Diet Pepsi Can","",new BigDecimal("1"),new BigDecimal("1.59"),"","Beverages","012000000508"));
		adapter.addItem(new ShopListItem(15,"012000000133",ShopListItem.TYPE_ITEM_WISH,"12z Pepsi Can","",new BigDecimal("2"),new BigDecimal("1.59"),"","Beverages","012000000133"));
		adapter.addItem(new ShopListItem(16,"037600143943",ShopListItem.TYPE_ITEM_NEED,"Horml Chicken&ndl 10z","",new BigDecimal("1"),new BigDecimal("2.25"),"","Grocery","037600143943"));
		adapter.addItem(new ShopListItem(17,"024000167044",ShopListItem.TYPE_ITEM_NEED,"Del Fruit Cocktail15z","",new BigDecimal("1"),new BigDecimal("0.89"),"","Grocery","024000167044"));
		adapter.addItem(new ShopListItem(18,"051000025487",ShopListItem.TYPE_ITEM_NEED,"Prego Spagsc Reg 14z","",new BigDecimal("1"),new BigDecimal("2.29"),"","Grocery","051000025487"));
		adapter.addItem(new ShopListItem(19,"034000000319",ShopListItem.TYPE_ITEM_WISH,"Mounds Dark","",new BigDecimal("2"),new BigDecimal("1.05"),"NOT milk","Grocery","034000000319"));
		adapter.addItem(new ShopListItem(20,"073390003937",ShopListItem.TYPE_ITEM_WISH,"Mentos Gum Frt/lm Btl Bx","",new BigDecimal("1"),new BigDecimal("0.79"),"","Grocery","073390003937"));
		adapter.addItem(new ShopListItem(21,"051000148797",ShopListItem.TYPE_ITEM_NEED,"Camp Mw Sirl Brgr 15z","",new BigDecimal("3"),new BigDecimal("1.69"),"","Grocery","051000148797"));
		adapter.addItem(new ShopListItem(22,"051000000118",ShopListItem.TYPE_ITEM_NEED,"Camp Tomato Soup 10z Ea","",new BigDecimal("1"),new BigDecimal("1.54"),"","Grocery","051000000118"));
		adapter.addItem(new ShopListItem(23,"009800007660",ShopListItem.TYPE_ITEM_WISH,"Tic Tac Big Bk Chry","",new BigDecimal("4"),new BigDecimal("1.29"),"different","Grocery","009800007660"));
		adapter.addItem(new ShopListItem(24,"041000002854",ShopListItem.TYPE_ITEM_WISH,"Lipton Tea Bags 16s Ea","",new BigDecimal("1"),new BigDecimal("2.39"),"","Grocery","041000002854"));
		adapter.addItem(new ShopListItem(25,"073390013936",ShopListItem.TYPE_ITEM_WISH,"Mentos Prfrsh Mnt Gum","",new BigDecimal("1"),new BigDecimal("0.99"),"","Grocery","073390013936"));
		adapter.addItem(new ShopListItem(26,"050100171735",ShopListItem.TYPE_ITEM_NEED,"Hc Chicken Noodle 14z","",new BigDecimal("2"),new BigDecimal("3.99"),"","Grocery","050100171735"));
		adapter.addItem(new ShopListItem(27,"722776230329",ShopListItem.TYPE_ITEM_NEED,"Splenda Brown Sugar Blend, 16 oz","",new BigDecimal("1"),new BigDecimal("7.99"),"BROWN","Grocery","722776230329"));
		// The last item. Items are added group by group, in the order Dairy & Frozen food,
		// Produce, Meat, Beverages, Grocery.
		adapter.addItem(new ShopListItem(28,"051500251515",ShopListItem.TYPE_ITEM_NEED,"Crisco Pure Canola Oil 48 oz","",new BigDecimal("1"),new BigDecimal("4.79"),"","Grocery","051500251515"));
	}
}
