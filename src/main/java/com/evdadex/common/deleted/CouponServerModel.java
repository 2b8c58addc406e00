/*
 * Holds one coupon record as plain mutable data. CouponItem has a single constructor that sets
 * every field at once, plus a getter and a setter for each field. Nothing here validates or
 * derives a value, so null, negative or inconsistent combinations are stored exactly as given.
 */
package com.evdadex.common.deleted;

import com.evdadex.common.model.LoyaltyServerModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * The outer class carries no state of its own; it only groups the nested record type.
 */
public class CouponServerModel {
	/* Types */
	public static class CouponItem {
		/* Members */
		private int id;
		/**
		 * These string identifiers are kept alongside the numeric id, and no code here relates one
		 * to the other.
		 */
		private String uId, eId;
		private int fsId;
		private String upc_no;
		private String title, subtitle, description;
		/**
		 * Dates are held by reference, so changing a Date returned by a getter changes this item
		 * as well.
		 */
		private Date fromDate, toDate, shutOffDate;
		private int value;
		private int requiredQty;
		/**
		 * The limit and the count are independent ints; nothing here keeps redemptions at or below
		 * redemptionLimit.
		 */
		private int redemptionLimit, redemptions;
		private int rewardType, rewardQty;
		/**
		 * Status, rewardType and value are raw ints with no meaning enforced in this class.
		 */
		private int status;
		private String category, provider;
		private Date created, updated;
		private ArrayList<LoyaltyServerModel.LoyaltyItem> items;
		/**
		 * The wildcard element type means callers can read these elements only as Object and
		 * cannot add typed elements through the getter.
		 */
		private ArrayList<?> clearingHouses;
		private String disclaimer;

		/* Constructors */
		public CouponItem(int id, String uId, String eId, int fsId, String upc_no, String title, String subtitle, String description, Date fromDate, Date toDate, Date shutOffDate, int value, int requiredQty, int redemptionLimit, int redemptions, int rewardType, int rewardQty, int status, String category, String provider, Date created, Date updated, ArrayList<LoyaltyServerModel.LoyaltyItem> itemList, ArrayList<?> clearingHouseList, String disclaimer) {
			// Every argument is assigned as given, with no null checks or defaults.
			this.id = id;
			this.uId = uId;
			this.eId = eId;
			this.fsId = fsId;
			this.upc_no = upc_no;
			this.title = title;
			this.subtitle = subtitle;
			this.description = description;
			this.fromDate = fromDate;
			this.toDate = toDate;
			this.shutOffDate = shutOffDate;
			this.value = value;
			this.requiredQty = requiredQty;
			this.redemptionLimit = redemptionLimit;
			this.redemptions = redemptions;
			this.rewardType = rewardType;
			this.rewardQty = rewardQty;
			this.status = status;
			this.category = category;
			this.provider = provider;
			this.created = created;
			this.updated = updated;
			// The lists are stored, not copied, so the caller who built them and this item share
			// the same list objects.
			this.items = itemList;
			this.clearingHouses = clearingHouseList;
			this.disclaimer = disclaimer;
		}

		/* Accessors */
		public int getId() {
			return this.id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getuId() {
			return this.uId;
		}

		public void setuId(String uId) {
			this.uId = uId;
		}

		public String geteId() {
			return this.eId;
		}

		public void seteId(String eId) {
			this.eId = eId;
		}

		public int getFsId() {
			return this.fsId;
		}

		public void setFsId(int fsId) {
			this.fsId = fsId;
		}

		public String getUpc_no() {
			return this.upc_no;
		}

		public void setUpc_no(String upc_no) {
			this.upc_no = upc_no;
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubtitle() {
			return this.subtitle;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public String getDescription() {
			return this.description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public Date getFromDate() {
			return this.fromDate;
		}

		public void setFromDate(Date fromDate) {
			this.fromDate = fromDate;
		}

		public Date getToDate() {
			return this.toDate;
		}

		public void setToDate(Date toDate) {
			this.toDate = toDate;
		}

		public Date getShutOffDate() {
			return this.shutOffDate;
		}

		public void setShutOffDate(Date shutOffDate) {
			this.shutOffDate = shutOffDate;
		}

		public int getValue() {
			return this.value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public int getRequiredQty() {
			return this.requiredQty;
		}

		public void setRequiredQty(int requiredQty) {
			this.requiredQty = requiredQty;
		}

		public int getRedemptionLimit() {
			return this.redemptionLimit;
		}

		public void setRedemptionLimit(int redemptionLimit) {
			this.redemptionLimit = redemptionLimit;
		}

		public int getRedemptions() {
			return redemptions;
		}

		public void setRedemptions(int redemptions) {
			this.redemptions = redemptions;
		}

		public int getRewardType() {
			return this.rewardType;
		}

		public void setRewardType(int rewardType) {
			this.rewardType = rewardType;
		}

		public int getRewardQty() {
			return this.rewardQty;
		}

		public void setRewardQty(int rewardQty) {
			this.rewardQty = rewardQty;
		}

		public int getStatus() {
			return this.status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getCategory() {
			return this.category;
		}

		public void setCategory(String category) {
			this.category = category;
		}
		
		public String getProvider() {
			return provider;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}

		public Date getCreated() {
			return this.created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public Date getUpdated() {
			return this.updated;
		}

		public void setUpdated(Date updated) {
			this.updated = updated;
		}

		/**
		 * The stored list itself is returned, so adding or removing through it changes this item's
		 * items.
		 */
		public ArrayList<LoyaltyServerModel.LoyaltyItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<LoyaltyServerModel.LoyaltyItem> items) {
			this.items = items;
		}

		/**
		 * The list comes back with the same sharing as items: changes made through it show up in
		 * this item.
		 */
		public ArrayList<?> getClearingHouses() {
			return clearingHouses;
		}

		public void setClearingHouses(ArrayList<?> clearingHouses) {
			this.clearingHouses = clearingHouses;
		}
		
		public String getDisclaimer() {
			return disclaimer;
		}

		public void setDisclaimer(String disclaimer) {
			this.disclaimer = disclaimer;
		}
	}
}
