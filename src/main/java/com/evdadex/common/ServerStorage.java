/*
 * Static wrappers that send per-user and global key/data operations to LoyaltyServer's
 * persistent-data calls, always with a fixed "MW" first argument. Each user method checks the user
 * ID first: a null or empty ID fails at once through the callback, otherwise the server call is
 * started and its outcome arrives through the same callback. The global variants reuse the user
 * methods with the fixed user ID "<everyone>".
 */
package com.evdadex.common;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.LoyaltyServer.LoginError;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;

import java.util.LinkedHashMap;

public class ServerStorage {
	
	/**
	 * Returns true on every path, the failure path included, so callers must read the outcome from
	 * the callback; keyid is forwarded unchanged, even when null.
	 */
	static public boolean addUserData( String userid, String keyname, Integer keyid, String data, OnAsyncTaskCompleteListener<Integer> callback) {
		// The callback must be non-null, because a missing ID is reported by calling it directly
		// on the caller's thread before any server call.
		if(userid==null || userid.length()==0)
			callback.onTaskFailed(new LoginError("User ID required"));
		else
			LoyaltyServer.InsertPersistentData( "MW", userid, keyname, keyid, data, callback );
		return true;
	}

	static public boolean setUserData( String userid, String keyname, Integer keyid, String data, OnAsyncTaskCompleteListener<Integer> callback) {
		if(userid==null || userid.length()==0)
			callback.onTaskFailed(new LoginError("User ID required"));
		else
			LoyaltyServer.SavePersistentData( "MW", userid, keyname, keyid, data, callback );
		return true;
	}

	static public boolean delUserData( String userid, String keyname, Integer keyid, OnAsyncTaskCompleteListener<Integer> callback) {
		if(userid==null || userid.length()==0)
			callback.onTaskFailed(new LoginError("User ID required"));
		else
			LoyaltyServer.DeletePersistentData( "MW", userid, keyname, keyid==null ? 0 : keyid, callback );
		return true;
	}

	/**
	 * Always returns null; the loaded map reaches the caller only through the callback.
	 */
	static public LinkedHashMap<Integer, String> getUserData( String userid, String keyname, Integer keyid, OnAsyncTaskCompleteListener<LinkedHashMap<Integer, String>> callback) {
		if(userid==null || userid.length()==0)
			callback.onTaskFailed(new LoginError("User ID required"));
		else
			LoyaltyServer.LoadPersistentData( "MW", userid, keyname, keyid==null ? 0 : keyid, callback );
		return null;
	}

	/**
	 * Global entries are plain user entries under the "<everyone>" ID, so the same ID checks and
	 * key handling apply.
	 */
	static public boolean addGlobalData( String keyname, Integer keyid, String data, OnAsyncTaskCompleteListener<Integer> callback) {
		return addUserData( "<everyone>", keyname, keyid, data, callback );
	}

	static public boolean setGlobalData( String keyname, Integer keyid, String data, OnAsyncTaskCompleteListener<Integer> callback) {
		return setUserData( "<everyone>", keyname, keyid, data, callback );
	}

	static public boolean delGlobalData( String keyname, Integer keyid, OnAsyncTaskCompleteListener<Integer> callback) {
		return delUserData( "<everyone>", keyname, keyid, callback );
	}

	static public LinkedHashMap<Integer, String> getGlobalData( String keyname, Integer keyid, OnAsyncTaskCompleteListener<LinkedHashMap<Integer, String>> callback) {
		return getUserData( "<everyone>", keyname, keyid, callback );
	}

}
