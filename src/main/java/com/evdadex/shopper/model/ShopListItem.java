/*
 * Models one shopping-list entry and converts it to and from one line of space-separated text.
 * toString writes eleven fields, with ampersands and spaces escaped. The string constructor splits
 * that line, unescapes each field and reads it back by position, with defaults for the last three
 * fields. A third constructor builds an item from a loyalty server promotion.
 */
package com.evdadex.shopper.model;

import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.tools;

import java.math.BigDecimal;

public class ShopListItem {
    private int ID;
    private String No;
    private int Type;
    private String Name;
    private String GroupName;
    private String Description;
    private String Note;
    private int State;
    private String Image;
    private BigDecimal Quantity;
    private BigDecimal Amount;

    /**
     * State values; the promotion constructor sets STATE_SELECTED for a selected promotion, and
     * the string constructor reads the state as field 6.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SELECTED = 1;

    /**
     * Type codes, stored as field 7 of the text form; TYPE_DEAL and TYPE_PROMO items skip the code
     * conversion in the string constructor.
     */
    public static final int TYPE_DEAL = 11;
    public static final int TYPE_PROMO = 12;
    public static final int TYPE_ITEM_WISH = 21;
    public static final int TYPE_ITEM_NEED = 22;
    public static final int TYPE_ITEM_AUTOMATIC = 23;
    public static final int TYPE_MEMO = 31;
    public static final int TYPE_PAPER_COUPON = 41;

    public ShopListItem()
    {
    }

    public ShopListItem(int id, String no, int type, String name, String desc, BigDecimal quantity, BigDecimal amount, String note, String groupname, String image)
    {
        ID = id;
        No = no;
        Name = name;
        Description = desc;
        Quantity = quantity;
        Amount = amount;
        Note = note;
        GroupName = groupname;
        State = STATE_NORMAL;
        Type = type;
        Image = image;
    }

    public ShopListItem(int id, String str) throws Exception
    {
        // Spaces inside a field were escaped by toString, so each single space is a field
        // boundary; Java's split drops trailing empty fields, so empty last fields count as
        // missing.
        String [] fields = str.split("[ ]");
        // The eight fields up to Type are required; Image, Quantity and Amount may be absent, and
        // get defaults below.
        if ( fields.length < 8 )
            throw new Exception();
        // Field 0 holds the ID that toString wrote, but it is ignored in favour of the id
        // argument.
        ID = id;

        No = rescape(fields[1]);
        Type = Integer.parseInt(fields[7]);

        // A 12- or 13-character code on an item that is neither a deal nor a promotion is passed
        // through tools.FixUPCCheckDigit and then tools.EAN2UPC.
        if ( No != null && (No.length() == 12 || No.length() == 13) && Type != TYPE_DEAL &&  Type != TYPE_PROMO )
            No = tools.EAN2UPC(tools.FixUPCCheckDigit(No));

        Name = rescape(fields[2]);
        Description = rescape(fields[3]);
        Note = rescape(fields[4]);
        GroupName = rescape(fields[5]);
        State = Integer.parseInt(fields[6]);
        // A line without an image field uses the item code as the image.
        Image = (fields.length > 8) ? rescape(fields[8]) : No;
        if ( fields.length > 9 )
        {
            // A non-numeric quantity field makes BigDecimal throw, and the exception leaves the
            // constructor.
            Quantity = new BigDecimal(rescape(fields[9]));
        }
        else
        {
            try
            {
                // Without a quantity field, a one- or two-character description is tried as the
                // quantity: "3" gives quantity 3 and an empty description, while "ab" throws,
                // gives quantity 1 and keeps "ab" as the description.
                if (Description != null && Description.length() > 0 && Description.length() < 3)
                {
                    Quantity = new BigDecimal(Description);
                    Description = "";
                }
                else
                {
                    Quantity = BigDecimal.ONE;
                }
            }
            catch (Exception e)
            {
                Quantity = BigDecimal.ONE;
            }
        }
        // A missing amount field gives zero.
        Amount = (fields.length > 10) ? new BigDecimal(rescape(fields[10])) : BigDecimal.ZERO;
    }

    public ShopListItem(LoyaltyServerModel.LoyaltyPromotion promo)
    {
        // The id doubles as the item code, and progress is rounded to two decimals: 0.456 gives
        // Math.round(45.6) = 46, then 46 / 100 = 0.46.
        this(promo.getId(), Integer.toString(promo.getId()), promo.isDiscount() ? TYPE_DEAL : TYPE_PROMO, promo.getTitle(), promo.getOffer(),new BigDecimal(Math.round(promo.getProgress()*100.0)).divide(new BigDecimal(100)), BigDecimal.ZERO, promo.getDescription(), promo.getCategory(), promo.getPicture_id());
        if ( promo.isSelected() )
            setState(STATE_SELECTED);
    }

    /**
     * "&" is replaced first, so a literal "&nbsp;" in the text becomes "&amp;nbsp;" and survives
     * the round trip.
     */
    private String escape(String item)
    {
        return item.replace("&", "&amp;").replace(" ", "&nbsp;");
    }

    /**
     * Undoes escape in the opposite order. Decoding "&amp;" first would turn "&amp;nbsp;" into a
     * space.
     */
    private String rescape(String item)
    {
        return item.replace("&nbsp;", " ").replace("&amp;", "&");
    }

    @Override
    public String toString()
    {
        // Field order must match the indexes read by the string constructor. A missing quantity
        // or amount is written as its getter reads it, 1 or 0.
        return
                ID + " " //should be 1st
                        + escape(No) + " "
                        + escape(Name) + " "
                        + escape(Description) + " "
                        + escape(Note) + " "
                        + escape(GroupName) + " "
                        + State + " "
                        + Type + " "
                        + escape(Image) + " "
                        + (getQuantity().toPlainString()) + " "
                        + (getAmount().toPlainString())
                ;
    }

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        ID = id;
    }

    public String getNo() {
        return No;
    }

    public void setNo(String no) {
        No = no;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupname) {
        GroupName = groupname;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getNote()
    {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    /**
     * A null quantity reads as 1, so toString writes 1 rather than "null".
     */
    public BigDecimal getQuantity() {
        if ( Quantity != null )
            return Quantity;
        else
            return BigDecimal.ONE;
    }

    public void setQuantity(BigDecimal quantity) {
        Quantity = quantity;
    }

    /**
     * A null amount reads as 0.
     */
    public BigDecimal getAmount() {
        if ( Amount != null )
            return Amount;
        else
            return BigDecimal.ZERO;
    }

    public void setAmount(BigDecimal amount) {
        Amount = amount;
    }

}
