/*
 * Turns one coupon record from a ksoap2 SoapObject into a CouponServerModel.CouponItem by reading
 * each named property as a string and converting it. Integer fields are parsed with no guard, so a
 * non-numeric value throws out of parseCoupon. Each date and the Items list fall back to null on
 * failure instead. Item rows become LoyaltyServerModel.LoyaltyItem objects that carry only a
 * barcode and a name.
 */
package com.evdadex.common.deleted;

import com.evdadex.common.model.LoyaltyServerModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

class CouponWebServiceParsers {
    /**
     * Returns null for a null SoapObject. Otherwise it builds one CouponItem, or throws
     * NumberFormatException if any of LoyaltyId, Value, Status, Redemptions, RedemptionLimit,
     * RewardType, RequiredQuantity or RewardQuantity is not a decimal integer.
     */
    protected static CouponServerModel.CouponItem parseCoupon(SoapObject soap) {
        CouponServerModel.CouponItem result = null;
        if (soap != null) {
            String id = soap.getPrimitivePropertySafelyAsString("Id");
            String externalId = soap.getPrimitivePropertySafelyAsString("ExternalId");
            // Integer.parseInt accepts an optional sign, such as "-3", but rejects "3.0" and
            // surrounding spaces.
            int loyaltyId = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("LoyaltyId"));
            
            Date fromDate = null;
            try {
                // Dates come in SOAP dateTime form, e.g. "2010-10-16T00:00:00"; a fraction or offset
                // after the seconds is not read. Text in any other shape throws ParseException,
                // which is swallowed, so the date stays null.
                fromDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(soap.getPrimitivePropertySafelyAsString("FromDate"));
            } catch (Exception ex) {}
            
            // Each date gets its own SimpleDateFormat and is read in the JVM's default time zone.
            // A malformed ToDate leaves only this date null.
            Date toDate = null;
            try {
                toDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(soap.getPrimitivePropertySafelyAsString("ToDate"));
            } catch (Exception ex) {}
            
            Date shutOffDate = null;
            try {
                shutOffDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(soap.getPrimitivePropertySafelyAsString("ShutOffDate"));
            } catch (Exception ex) {}
                        
            String barcode = soap.getPrimitivePropertySafelyAsString("Barcode");
            String title = soap.getPrimitivePropertySafelyAsString("Title");
            String subtitle = soap.getPrimitivePropertySafelyAsString("Subtitle");
            String description = soap.getPrimitivePropertySafelyAsString("Description");
            String disclaimer = soap.getPrimitivePropertySafelyAsString("Disclaimer");
            String categoryId = soap.getPrimitivePropertySafelyAsString("CategoryId");
            String providerId = soap.getPrimitivePropertySafelyAsString("ProviderId");
            int value = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("Value"));
            int status = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("Status"));
            
            // CreatedAt and UpdatedAt follow the same rule, so a coupon can come back with some
            // dates set and others null.
            Date createdAt = null;
            try {
                createdAt = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(soap.getPrimitivePropertySafelyAsString("CreatedAt"));
            } catch (Exception ex) {}
            
            Date updatedAt = null;
            try {
                updatedAt = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).parse(soap.getPrimitivePropertySafelyAsString("UpdatedAt"));
            } catch (Exception ex) {}
            
            int redemptions = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("Redemptions"));
            int redemptionLimit = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("RedemptionLimit"));
            int rewardType = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("RewardType"));
            int requiredQuantity = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("RequiredQuantity"));
            int rewardQuantity = Integer.parseInt(soap.getPrimitivePropertySafelyAsString("RewardQuantity"));
            
            ArrayList<LoyaltyServerModel.LoyaltyItem> items = null;
            // If anything in this block throws, for example a child that is not a SoapObject
            // failing the cast, the rows already read are dropped and items becomes null. Callers
            // therefore get either the full list or none.
            try {
                items = new ArrayList<LoyaltyServerModel.LoyaltyItem>();
                SoapObject properties = (SoapObject) soap.getProperty("Items");
                for (int i = 0; i < properties.getPropertyCount(); i++) {
                    SoapObject soapItem = (SoapObject) properties.getProperty(i);
                    String upcNo = soapItem.getPrimitivePropertySafelyAsString("Barcode");
                    String name = soapItem.getPrimitivePropertySafelyAsString("Name");                    
                    // Only Barcode and Name are copied. The other fields get fixed values (id 0,
                    // group id -1, unisize 0, empty measure and status, ret group 0, price
                    // BigDecimal.ZERO), so getRet_priceF on these items gives "$0.00".
                    items.add(new LoyaltyServerModel.LoyaltyItem(0, upcNo, name, -1, 0, "", 0, BigDecimal.ZERO, ""));
                }
            } catch (Exception ex) {
                items = null;
            }
            
            // The argument order differs from the read order: value comes before requiredQuantity,
            // and redemptionLimit before redemptions. Match it against the CouponItem constructor
            // when editing.
            result = new CouponServerModel.CouponItem(0, 
                    id, externalId, loyaltyId, barcode, title, subtitle, description, 
                    fromDate, toDate, shutOffDate, value, requiredQuantity, redemptionLimit,
                    redemptions, rewardType, rewardQuantity, status, categoryId, providerId,
                    createdAt, updatedAt, items, null, disclaimer);
        }
        
        return result;
    }
}
