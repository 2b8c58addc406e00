/*
 * Supplies the coupon server's provider and merchant identifiers and its base URL as fixed
 * strings, through static getters on a nested class.
 */
package com.evdadex.common.deleted;

import java.util.UUID;

public class Credentials {
    protected static class CouponServer {
        public static String getProvider() {
            // Passing through UUID.fromString and toString yields the canonical lowercase form.
            return UUID.fromString("00000000-0000-0000-0000-000000000000").toString(); 
        }
        
        public static String getMerchant() {
            return UUID.fromString("00000000-0000-0000-0000-000000000001").toString();
        }
        
        public static String getURL() {
            return "http://www.coupons.example/"; 
        }
    }
}
