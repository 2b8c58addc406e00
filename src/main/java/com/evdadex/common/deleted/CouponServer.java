/*
 * Static front end for coupon calls that holds one account, provider and merchant for the whole
 * process and forwards each action to CouponWebService. SetUserAccount stores the account and
 * reloads provider and merchant from Credentials. Each action first falls back to an empty account
 * when none is set, so provider and merchant are loaded before any call goes out.
 */
package com.evdadex.common.deleted;

import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;

import java.util.ArrayList;

class CouponServer {
	/* Members */
	private static String userAccount, userProvider, userMerchant;
	
	/* Accessors */
	public static void SetUserAccount(String pUserAccount) {
		userAccount = pUserAccount;
		
		userProvider = Credentials.CouponServer.getProvider();
		userMerchant = Credentials.CouponServer.getMerchant();
	}
	
	/* Actions */
	public static void GetCoupons(AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<ArrayList<CouponServerModel.CouponItem>> listener) {
		if (userAccount == null) {
			SetUserAccount("");
		}
		
		CouponWebService.GetCoupons(userAccount, userProvider, userMerchant, listener);
	}
	
	public static void LinkCoupon(String couponId, AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<Boolean> listener) {
		if (userAccount == null) {
			SetUserAccount("");
		}
		
		// Linking and unlinking send the account and merchant but not the provider.
		CouponWebService.LinkCoupon(userAccount, userMerchant, couponId, listener);
	}
	
	public static void UnlinkCoupon(String couponId, AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<Boolean> listener) {
		if (userAccount == null) {
			SetUserAccount("");
		}
		
		CouponWebService.UnlinkCoupon(userAccount, userMerchant, couponId, listener);
	}
}
