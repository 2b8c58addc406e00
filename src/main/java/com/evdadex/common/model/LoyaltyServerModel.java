/*
 * Holds the data model for loyalty features: promotions, items, logins, customers and cards, plus
 * a generic table and form model. In that model, a LoyaltyDataSet maps row keys to LoyaltyDataRow
 * objects. Each row maps column indexes to LoyaltyDataField values, and LoyaltyDataCols maps the
 * same indexes to LoyaltyFieldDesc column descriptions. Display text comes from pairing a field
 * with its description. LoyaltyCustomer and LoyaltyCard keep a two-way link that their setters
 * hold in step. LoyaltyPromotion's static offerFormat is shared by every promotion and decides
 * what getOffer returns.
 */
package com.evdadex.common.model;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LoyaltyServerModel {
    public static class LoyaltyPromotion {   
        /**
         * Shared by every LoyaltyPromotion, so changing it switches what getOffer returns for all
         * instances at once. Values other than 's' and 'v' make getOffer return a single space.
         */
        public static char offerFormat = 's'; // s,v - savings, valid

        private int id;
        private String title;
        private String savings;
        private String description;
        private String picture_id;
        private String category;
        private boolean discount;
        private boolean selected;
        private double progress;
        private String expiration;

        /**
         * Trims title, savings and description and keeps null as null. The other strings are
         * stored as given, and getOffer uses expiration verbatim.
         */
        public LoyaltyPromotion(int id, String title, String savings, String description, String picture_id, String category,
                boolean discount, boolean selected, double progress, String expiration) {
            this.id = id;
            this.title = (title == null ? null : title.trim());
            this.savings = (savings == null ? null : savings.trim());
            this.description = (description == null ? null : description.trim());
            this.picture_id = picture_id;
            this.category = category;
            this.discount = discount;
            this.selected = selected;
            this.progress = progress;
            this.expiration = expiration;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        /**
         * With 's' the result is the trimmed savings text, which may be null. With 'v' and
         * expiration "X" it is "Valid till X", and a null expiration gives "Valid till null".
         */
        public String getOffer() {
            String result = " ";
            try {
                switch (LoyaltyPromotion.offerFormat) {
                    case 's':
                        result = savings;
                        break;
                    case 'v':
                        result = "Valid till " + expiration;
                        break;
                }
            } catch (Exception ex) {
            }

            return result;
        }

        public String getDescription() {
            return description;
        }

        public String getPicture_id() {
            return picture_id;
        }

        public String getCategory() {
            return category;
        }

        public boolean isDiscount() {
            return discount;
        }

        public boolean isSelected() {
            return selected;
        }

        public double getProgress() {
            return progress;
        }

        public String getExpiration() {
            return expiration;
        }
    }

     public static class LoyaltyLogin {
        private String key;
        private String text;
        private Map<String, String> tags;

        /**
         * tagPairs is read as pipe-separated key=value pairs. For example, "a=1|b=x=y|c" gives
         * a->"1" and b->"x=y", and "c" is dropped. A repeated key keeps the last value, and a null
         * tagPairs throws NullPointerException.
         */
        public LoyaltyLogin(String key, String text, String tagPairs) {
            this.key = key;
            this.text = text;
            String[] data = tagPairs.split("\\|");
            String[] value;
            tags = new HashMap<>();
            for (String item : data) {
                value = item.split("=", 2);
                if (value.length > 1) {
                    tags.put(value[0], value[1]);
                }
            }
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /**
         * Returns the map built in the constructor itself, not a copy, so changes made through it
         * show in later calls.
         */
        public Map<String, String> getTags() {
            return tags;
        }
     }
    
    /**
     * The constructor does not set promos or data_store; both stay null until setPromos and
     * setDataStore are called.
     */
    public static class LoyaltyItem {
        private String data_store;        
        private ArrayList<LoyaltyPromotion> promos;
        private int id;
        private String upc_no;
        private String description;
        private int group_id;
        private int unisize;
        private String measure_id;
        private int ret_group;
        private BigDecimal ret_price;
        private String status;

        public LoyaltyItem(int id, String upcNo, String description, int itemGroup_id, int unisize,
                String measure_id, int ret_group, BigDecimal ret_price, String status) {
            this.id = id;
            this.upc_no = upcNo;
            this.description = (description == null ? null : description.trim());
            this.group_id = itemGroup_id;
            this.unisize = unisize;
            this.measure_id = measure_id;
            this.ret_group = ret_group;
            this.ret_price = ret_price;
            this.status = status;
        }

        public int getId() {
            return id;
        }

        public String getUpc_no() {
            return upc_no;
        }

        public String getDescription() {
            return description;
        }

        public int getItemGroup_id() {
            return group_id;
        }

        public int getUnisize() {
            return unisize;
        }

        public String getMeasure_id() {
            return measure_id;
        }

        public int getRet_group() {
            return ret_group;
        }

        public BigDecimal getRet_price() {
            return ret_price;
        }

        /**
         * Formats the price as US currency with two decimals, so 3.5 becomes "$3.50". The locale
         * is fixed, so the device locale does not change the symbol or separators.
         */
        public String getRet_priceF() {
            return NumberFormat.getCurrencyInstance(Locale.US).format(getRet_price());
        }

        public String getStatus() {
            return status;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show through getPromos.
         */
        public void setPromos(ArrayList<LoyaltyPromotion> promos) {
            this.promos = promos;
        }

        public ArrayList<LoyaltyPromotion> getPromos() {
            return promos;
        }

        public void setDataStore(String dataStore) {
            this.data_store = dataStore;
        }

        public String getDataStore() {
            return data_store;
        }
    }
    
    public static class LoyaltyFileSet {
        /**
         * Type codes are kept as strings. Being static and non-final, they are shared by all
         * instances and can be reassigned.
         */
        public static String typeSkin = "1";
        public static String typePlayground = "2";
        public static String typeOrderMenu = "3";
        
        private Map<String, Object> data;
        
        /**
         * Keeps the given map by reference; null is accepted and returned as is.
         */
        public LoyaltyFileSet (Map<String, Object> data) {
            this.data = data;
        }
        
        public Map<String, Object> getData () {
            return this.data;
        }
    }
    
    public static class LoyaltyFieldDesc {
        private String fieldType;
        private String fieldName;
        private boolean IsBlob;
        private boolean ReadOnly;        
        private boolean Required;
        private int DataSize;
        private int Size;
        private boolean Visible;        
        private boolean IsCustom;
        private String DisplayLabel;
        
        public LoyaltyFieldDesc (String fieldType, String fieldName, boolean IsBlob, boolean ReadOnly, boolean Required, int DataSize, int Size, boolean Visible, String DisplayLabel) {
            this.fieldType = fieldType;
            this.fieldName = fieldName;
            this.IsBlob = IsBlob;
            this.ReadOnly = ReadOnly;
            this.Required = Required;
            this.DataSize = DataSize;
            this.Size = Size;
            this.Visible = Visible;  
            
            // A label containing {$CTRL} marks the field as custom. Every occurrence of the marker
            // is removed and the rest trimmed, so "{$CTRL} Notes" gives label "Notes" and isCustom
            // true. Labels without the marker are kept untrimmed, and a null label throws
            // NullPointerException.
            if (DisplayLabel.contains("{$CTRL}")) {
                this.IsCustom = true;
                this.DisplayLabel = DisplayLabel.replace("{$CTRL}", "").trim();
            }
            else {
                this.IsCustom = false;
                this.DisplayLabel = DisplayLabel;
            }
        }
        
        public String getFieldType() {
            return this.fieldType;
        }
        
        public String getFieldName() {
            return this.fieldName;
        }
        
        public boolean isIsBlob() {
            return this.IsBlob;
        }
        
        public boolean isReadOnly() {
            return this.ReadOnly;
        }
        
        public boolean isRequired() {
            return this.Required;
        }
        
        public int getDataSize() {
            return this.DataSize;
        }
        
        public int getSize() {
            return this.Size;
        }
        
        public boolean isVisible() {
            return this.Visible;
        }
        
        public boolean isCustom() {
            return IsCustom;
        }
        
        public String getDisplayLabel() {
            return this.DisplayLabel;
        }
        
        /**
         * Type names match ignoring case, so "FTINTEGER" counts. A null fieldType throws
         * NullPointerException here and in the other is* checks. LoyaltyDataField.getDispayText
         * uses these checks to choose a format.
         */
        public boolean isInteger() {
            return (this.fieldType.equalsIgnoreCase("ftInteger") || 
                    this.fieldType.equalsIgnoreCase("ftSmallint") ||
                    this.fieldType.equalsIgnoreCase("ftWord") ||
                    this.fieldType.equalsIgnoreCase("ftLargeint") ||
                    this.fieldType.equalsIgnoreCase("ftShortint") ||
                    this.fieldType.equalsIgnoreCase("ftLongWord")
                   );
        }

        public boolean isCurrency() {
            return (this.fieldType.equalsIgnoreCase("ftCurrency"));
        }        
        
        /**
         * ftFloat and ftSingle both count as float, which gets two decimals in getDispayText.
         */
        public boolean isFloat() {
            return (this.fieldType.equalsIgnoreCase("ftFloat") || this.fieldType.equalsIgnoreCase("ftSingle"));
        }        
        
        /**
         * getDispayText never consults isDate; Date values are formatted only through its
         * value-type fallback.
         */
        public boolean isDate() {
            return (this.fieldType.equalsIgnoreCase("ftDateTime") || this.fieldType.equalsIgnoreCase("ftDate")
                     || this.fieldType.equalsIgnoreCase("ftTime") || this.fieldType.equalsIgnoreCase("ftTimeStamp"));
        }
        
        public boolean isBoolean() {
            return (this.fieldType.equalsIgnoreCase("ftBoolean"));                
        }
    }
 
    public static class LoyaltyDataView {
        private int id;
        private String title;
        private String subTitle;
        private boolean grid;
        private LinkedHashMap<Integer, String> buttons;        
        
        public LoyaltyDataView (int id, String title, String subTitle, boolean grid, LinkedHashMap<Integer, String> buttons) {
            this.id = id;
            this.title = title;            
            this.subTitle = subTitle;
            this.grid = grid;
            this.buttons = buttons;
            // A null button map is replaced by an empty one, so getButtons never returns null.
            // LinkedHashMap keeps buttons in insertion order.
            if (buttons == null)
                this.buttons = new LinkedHashMap<>();
        }
        
        
        public int getID() {
            return this.id;        
        }
        
        public String getTitle() {
            return this.title;
        }
        
        public String getSubTitle() {
            return subTitle;
        }
        
        public boolean isGrid() {
            return this.grid;
        }
        
        public LinkedHashMap<Integer, String> getButtons() {
            return this.buttons;
        }
    }

    public static class LoyaltyDataTable {
        private LoyaltyDataSet data;
        private LoyaltyDataCols fields;
        
        public LoyaltyDataTable (LoyaltyDataCols fields, LoyaltyDataSet data) {
            this.data = data;
            this.fields = fields;
            // A null fields is replaced by an empty LoyaltyDataCols so getIndex lookups still
            // work. data is stored as given and may be null.
            if (fields == null)
                this.fields = new LoyaltyDataCols();
        }
        
        public LoyaltyDataSet getData () {
            return this.data;
        }
        
        public LoyaltyDataCols getFields() {
            return this.fields;
        }
    }

    /**
     * Rows keyed by an Integer and iterated in ascending key order, since this is a TreeMap.
     * tableName is carried alongside and is not part of the map.
     */
    public static class LoyaltyDataSet extends TreeMap<Integer, LoyaltyDataRow> {
        private String tableName;
        
        public LoyaltyDataSet (String tableName) {
            this.tableName = tableName;
        }
        
        public String getTableName() {
            return this.tableName;
        }
    }

    /**
     * Maps column indexes to this row's field values. The same indexes key LoyaltyDataCols, which
     * is how a value is paired with its column description.
     */
    public static class LoyaltyDataRow extends TreeMap<Integer, LoyaltyDataField> {        
        private int ID;
        
        public LoyaltyDataRow(int ID) {
            this.ID = ID;
        }        
        
        public int getID () {
            return this.ID;
        }
        
        /**
         * Resolves fiedlName to a column index ignoring case, takes this row's field at that index
         * and formats it. An unknown name gives a null index, and TreeMap.get(null) throws
         * NullPointerException, as does a missing field. Both are caught and "" is returned.
         */
        public String getDisplayText(String fiedlName, LoyaltyDataCols fields) {
            String result = "";
            try {
                int index = fields.getIndex(fiedlName);
                LoyaltyDataField field = this.get(index);
                // Formatting looks the description up again by the field's own ID, not by the
                // index used above, so the two must agree for the right format to apply.
                result = field.getDispayText(fields);                
            }
            catch (Exception ex) {                
            }
            
            return result;
        }
    }

    public static class LoyaltyDataForm {
        private LoyaltyDataSet data;
        private LoyaltyDataCols fields;        
        private LoyaltyDataView view;
        
        public LoyaltyDataForm (LoyaltyDataView view, LoyaltyDataCols fields, LoyaltyDataSet data) {
            this.data = data;
            this.fields = fields;
            this.view = view;
            // As in LoyaltyDataTable, a null fields becomes an empty LoyaltyDataCols; view and
            // data may stay null.
            if (fields == null)
                this.fields = new LoyaltyDataCols();
        }
        
        public LoyaltyDataSet getData () {
            return this.data;
        }
        
        public LoyaltyDataCols getFields() {
            return this.fields;
        }  
        
        public LoyaltyDataView getView() {
            return view;
        }
    }

    public static class LoyaltyDataField {
        private int ID;
        private Object Value;
        /**
         * Change changes only through the constructor or setChange; setValue leaves it alone.
         */
        private boolean Change;
        
        public LoyaltyDataField (int ID, Object Value, boolean Change) {
            this.ID = ID;
            this.Value = Value;
            this.Change = Change;
        }
        
        public int getID() {
            return this.ID;
        }
        
        public Object getValue() {
            return this.Value;
        }
        
        public boolean isChange() {
            return this.Change;
        }
        
        public void setID(int ID) {
            this.ID = ID;
        }

        public void setValue(Object Value) {
            this.Value = Value;
        }
        
        public void setChange(boolean Change) {
            this.Change = Change;
        }
        
        public String getDispayText(LoyaltyDataCols fields) {
            // Uses this field's ID as the key into fields. If no column has that ID, get returns
            // null and the value is formatted by its own type.
            return this.getDispayText(fields.get(this.ID));
        }                         
        
        /**
         * Checks run in a fixed order: currency, float, boolean, integer, then the value's own
         * type. A null description goes straight to the value-type branch. Any exception while
         * formatting, such as a non-numeric string under a currency column, falls back to
         * Value.toString(), so "abc" stays "abc".
         */
        public String getDispayText(LoyaltyFieldDesc field) {
            String result = "";
            try {
                if (this.Value == null) 
                    result = "";
                else if (field != null && field.isCurrency()) {
                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
                    // Zero shows as blank; any other number is parsed from its text and shown as
                    // US currency. For example, "12.5" gives "$12.50" and "0.00" gives "".
                    result = (Double.parseDouble(this.Value.toString()) == 0 ? "" : numberFormat.format(Double.parseDouble(this.Value.toString())));
                }
                else if (field != null && field.isFloat()) {
                    // Two decimals, rounding half up, so 3.14159 gives "3.14". The decimal
                    // separator follows the JVM's default locale.
                    result = String.format("%.2f", Double.parseDouble(this.Value.toString()));
                }
                else if (field != null && field.isBoolean()) {
                    if (this.Value instanceof Boolean)
                        result = ((Boolean)this.Value ? "X" : "");
                    else {
                        // Only the first character counts: "yes", "True" and "t" give "X", and
                        // "No" gives "". An empty string makes substring throw, so the catch
                        // returns its toString, "".
                        result = this.Value.toString().substring(0, 1).toUpperCase(Locale.ENGLISH);
                        if (result.equals("Y") || result.equals("T"))
                            result = "X";
                        else 
                            result = "";
                    }
                }
                else if (field != null && field.isInteger()) {
                    // Shown with no decimals and rounded half up, so "7.6" gives "8" and "42.0"
                    // gives "42".
                    result = String.format("%.0f", Double.parseDouble(this.Value.toString()));
                }
                else {
                    // no field-specific format: format by the value's own type
                    Object obj = this.Value;
                    if ((obj instanceof Double) || (obj instanceof Float)) {
                        // Trailing zeros are trimmed from the two-decimal form. For example, 3.0
                        // gives "3.00" and then "3", 2.5 gives "2.50" and then "2.5", and 1.25
                        // stays "1.25".
                        result = String.format("%.2f", obj);                
                        if (result.endsWith(".00"))
                            result = result.substring(0, result.length()-3);
                        else if (result.endsWith("0"))
                            result = result.substring(0, result.length()-1);
                    }
                    else if (obj instanceof Boolean)
                        result = ((Boolean)obj ? "X" : "");
                    else if (obj instanceof Date) {
                        // Hours plus minutes is zero only at midnight, since neither is negative.
                        // Midnight values show as a date only; others add the time with AM/PM, and
                        // seconds are ignored.
                        if (((Date)obj).getHours() + ((Date)obj).getMinutes() == 0)
                            result = (new SimpleDateFormat("M/d/yy")).format((Date)obj);                    
                        else
                            result = (new SimpleDateFormat("M/d/yy h:mm a")).format((Date)obj);                    
                    }
                    else 
                        result = obj.toString();
                }
            }
            catch (Exception ex) {
                // Value is not null here, because the null case sets "" before any parsing can
                // throw.
                result = this.Value.toString();
            }
            
            return result;
        }        
    }

    /**
     * Column descriptions keyed by column index, the same indexes LoyaltyDataRow uses for its
     * fields.
     */
    public static class LoyaltyDataCols extends TreeMap<Integer, LoyaltyFieldDesc> {
        private HashMap<String, Integer> nameLookup = null;
        /**
         * Looks names up ignoring case, so "price" finds a column named "Price". A null or unknown
         * name gives null.
         */
        public Integer getIndex(String fieldName) {
            if (fieldName == null)
                return null;
            
            String fieldUpper;
            // The name index is built on the first call from the columns present then and reused
            // afterwards, so columns put or removed later are not reflected. If two names match
            // ignoring case, the higher index wins, because keys are visited in ascending order.
            if (nameLookup == null) {
                nameLookup = new HashMap<>();
                for (Integer idx:keySet()) {
                    fieldUpper = this.get(idx).getFieldName().toUpperCase(Locale.ENGLISH);
                    nameLookup.put(fieldUpper, idx);
                }                
            }
            return nameLookup.get(fieldName.toUpperCase(Locale.ENGLISH));
        }                      
    }

    public static class LoyaltyCustomer {

        private int id;
        private int eft_customer_id;
        private String first_name;
        private String middle_name;
        private String last_name;
        private String dl_no;
        private String ss_no;
        private String address1;
        private String address2;
        private String city;
        private String state;
        private String zip;
        private String zip_formated;
        private Date birthday;
        private String phone;
        private String cell_phone;
        private String e_mail;
        private String email_to_sms;
        private boolean address_verified;
        private boolean returned_mail;
        private boolean want_emails;
        private boolean want_sms;
        private LoyaltyCard card;

        /**
         * Starts with no card. Link one with setCard, which also sets the card's customer.
         */
        public LoyaltyCustomer(int id, int eft_customer_id, String first_name, String middle_name, String last_name,
                String dl_no, String ss_no, String address1, String address2, String city, String state,
                String zip, String zip_formated, Date birthday, String phone, String cell_phone, String e_mail,
                String email_to_sms, boolean address_verified, boolean returned_mail, boolean want_emails, boolean want_sms) {
            this.id = id;
            this.eft_customer_id = eft_customer_id;
            this.first_name = first_name;
            this.middle_name = middle_name;
            this.last_name = last_name;
            this.dl_no = dl_no;
            this.ss_no = ss_no;
            this.address1 = address1;
            this.address2 = address2;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.zip_formated = zip_formated;
            this.birthday = birthday;
            this.phone = phone;
            this.cell_phone = cell_phone;
            this.e_mail = e_mail;
            this.email_to_sms = email_to_sms;
            this.address_verified = address_verified;
            this.returned_mail = returned_mail;
            this.want_emails = want_emails;
            this.want_sms = want_sms;
            this.card = null;
        }

        public int getId() {
            return id;
        }

        public int getEft_customer_id() {
            return eft_customer_id;
        }

        public String getFirst_name() {
            return first_name;
        }

        public String getMiddle_name() {
            return middle_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getDl_no() {
            return dl_no;
        }

        public String getSs_no() {
            return ss_no;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public String getZip_formated() {
            return zip_formated;
        }

        public Date getBirthday() {
            return birthday;
        }

        public String getPhone() {
            return phone;
        }

        public String getCell_phone() {
            return cell_phone;
        }

        public String getE_mail() {
            return e_mail;
        }

        public String getEmail_to_sms() {
            return email_to_sms;
        }

        public boolean isAddress_verified() {
            return address_verified;
        }

        public boolean isReturned_mail() {
            return returned_mail;
        }

        public boolean isWant_emails() {
            return want_emails;
        }

        public boolean isWant_sms() {
            return want_sms;
        }

        public LoyaltyCard getCard() {
            return card;
        }

        /**
         * Keeps the link two-way, and each side sets its own field before calling the other so the
         * calls stop. setCard(c) on customer A first unlinks A's old card. That card's
         * setCustomer(null) calls back A.setCard(null), a no-op because A.card is already null.
         * Then A stores c and calls c.setCustomer(A), which detaches c from any previous customer
         * and returns once it sees A.card == c.
         */
        public void setCard(LoyaltyCard card) {
            LoyaltyCard freeCard = this.card;
            if (freeCard != card) {
                this.card = null;
                if (freeCard != null) {
                    freeCard.setCustomer(null);
                }

                this.card = card;
                // card.customer is read directly, which the language allows because both classes
                // are nested in the same outer class.
                if (card != null && (this != card.customer)) {
                    card.setCustomer(this);
                }
            }
        }
    }

    public static class LoyaltyCard {

        private int id;
        private String card_no;
        private int customer_id;
        private String barcode;
        private String tier;
        private Date last_used;
        private int points;
        private int total_points;
        private boolean exclude_from_promotion;
        private boolean exclude_from_redemption;
        private String master_card_no;
        private int eft_customer_id;
        private String sec_id;
        private String options;
        private LoyaltyCustomer customer;

        /**
         * customer_id is stored as given and is separate from the customer link. The link starts
         * null and is set only through setCustomer or LoyaltyCustomer.setCard.
         */
        public LoyaltyCard(int id, String card_no, int customer_id, String barcode, String tier,
                Date last_used, int points, int total_points, boolean exclude_from_promotion,
                boolean exclude_from_redemption, String master_card_no, int eft_customer_id,
                String sec_id, String options) {
            this.id = id;
            this.card_no = card_no;
            this.customer_id = customer_id;
            this.barcode = barcode;
            this.tier = tier;
            this.last_used = last_used;
            this.points = points;
            this.total_points = total_points;
            this.exclude_from_promotion = exclude_from_promotion;
            this.exclude_from_redemption = exclude_from_redemption;
            this.master_card_no = master_card_no;
            this.eft_customer_id = eft_customer_id;
            this.sec_id = sec_id;
            this.options = options;

            this.customer = null;
        }

        public int getId() {
            return id;
        }

        public String getCard_no() {
            return card_no;
        }

        public String getBarcode() {
            return barcode;
        }

        public String getTier() {
            return tier;
        }

        public int getCustomer_id() {
            return customer_id;
        }

        public Date getLast_used() {
            return last_used;
        }

        public int getPoints() {
            return points;
        }

        public int getTotal_points() {
            return total_points;
        }

        public boolean isExclude_from_promotion() {
            return exclude_from_promotion;
        }

        public boolean isExclude_from_redemption() {
            return exclude_from_redemption;
        }

        public String getMaster_card_no() {
            return master_card_no;
        }

        public int getEft_customer_id() {
            return eft_customer_id;
        }

        public String getSec_id() {
            return sec_id;
        }

        public String getOptions() {
            return options;
        }

        public LoyaltyCustomer getCustomer() {
            return customer;
        }

        /**
         * Mirrors LoyaltyCustomer.setCard. Passing the current customer does nothing, null unlinks
         * both sides, and a new customer is first detached from its previous card.
         */
        public void setCustomer(LoyaltyCustomer customer) {
            LoyaltyCustomer freeCust = this.customer;
            if (freeCust != customer) {
                this.customer = null;
                if (freeCust != null) {
                    freeCust.setCard(null);
                }

                this.customer = customer;
                if (customer != null && (this != customer.card)) {
                    customer.setCard(this);
                }
            }
        }
    }    
}
