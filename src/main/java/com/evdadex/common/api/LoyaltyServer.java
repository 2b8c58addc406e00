/*
 * Keeps one static session with the loyalty web service and wraps each service call, so callers
 * never handle the session token themselves. Login reads four credentials and stores the returned
 * key, tags and text. While that request is in flight, further Login and Logout callers are queued
 * under one lock and answered when it ends. Each endpoint wrapper reads the token and logs in
 * first when there is none. When the service reports a failure that LoyaltyWebService.NeedLogin
 * accepts, the wrapper drops the token, logs in again and resends the request once. Item image
 * URLs are built locally, without a token.
 */
package com.evdadex.common.api;

import android.content.Context;

import com.evdadex.common.RPC;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteRedirectListener;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskFailedRedirectListener;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyCustomer;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataForm;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataTable;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyFileSet;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyItem;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyLogin;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyPromotion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoyaltyServer {
	public static final String tagSkinID = "SkinID";
	
	/**
	 * Session key from the last successful login, where null means no session. An empty key from
	 * the server is stored as null, so isLogged and the wrappers need only a null check.
	 */
	private static String token;
	/**
	 * True from the moment a Login call sends its request until the pending-login queue has been
	 * drained. It is read and written only under LogingLock.
	 */
	private static Boolean loging = false;
	/**
	 * Guards loging and both pending queues. Listeners are never called while it is held, so a
	 * listener that calls Login or Logout, or runs long, does not hold up other threads.
	 */
	private static Object LogingLock = new Object();
	/**
	 * Login callers that arrived while a request was in flight. They are answered first-in
	 * first-out with that request's outcome instead of sending their own request.
	 */
	private static ArrayList<OnAsyncTaskCompleteListener<String>> pendingPostLogin = new ArrayList<OnAsyncTaskCompleteListener<String>>();
	/**
	 * Logout callers that arrived during a login. They are applied after the login ends, so a
	 * logout asked for mid-login removes the token that login just stored.
	 */
	private static ArrayList<OnAsyncTaskCompleteListener<String>> pendingPostLogout = new ArrayList<OnAsyncTaskCompleteListener<String>>();
	
	private static String apiUserName = null;
	private static Map<String,String> userTags = null;
	/**
	 * Text of the last login response, kept on failure too. It becomes the LoginError message on
	 * failure and the value passed to listeners on success.
	 */
	private static String loginText = null;

	/**
	 * Reflects only whether a key is stored. A key the service no longer accepts still counts
	 * until a wrapper sees NeedLogin and clears it.
	 */
	public static boolean isLogged() {
		return (LoyaltyServer.token != null);
	}
	
	/**
	 * Tags come from the last login response, including a failed one. Before any login every tag
	 * is null.
	 */
	public static String getTag(String key) {
		return userTags == null ? null : userTags.get(key);
	}
	
	public static String getLoginText() {
		return loginText;
	}
	
	/**
	 * With no login in flight, the token is dropped and the listener is answered with an empty
	 * string on the calling thread. During a login the listener is queued, and DoPendingLogout
	 * clears the token after that login's callers have been answered.
	 */
	public static void Logout(OnAsyncTaskCompleteListener<String> listener) {
		synchronized(LogingLock) {
			if (loging) {
				pendingPostLogout.add(listener);
				return;
			}
		}
		LoyaltyServer.token = null;
		listener.onTaskCompleteSuccess("");
	}

	/**
	 * Only one login request runs at a time: the first caller sets loging and sends the request,
	 * and later callers wait in pendingPostLogin. The normal end of the request drains that queue,
	 * which clears loging. If a handler throws, the flag is cleared directly instead.
	 */
	public static void Login(final OnAsyncTaskCompleteListener<String> listener) {
		synchronized(LogingLock) {
			if (loging) {
				pendingPostLogin.add(listener);
				return;
			}
			else loging = true;
		}
		// If starting the request throws, the queued callers are answered, then the caller gets the
		// error, and the flag is cleared so later Login calls start a new request instead of
		// queueing.
		try {
			// The call passes the API pair first, then the customer pair.
			apiUserName = Credentials.LoyaltyServer.getApiUserName();
			String apiPassword = Credentials.LoyaltyServer.getApiPassword();
			String userName = Credentials.LoyaltyServer.getUserName();
			String userPassword = Credentials.LoyaltyServer.getUserPassword();
	
			// The credentials are read again on every login, so whatever the getters return at
			// that moment is what the service receives.
			LoyaltyWebService.Login(apiUserName, apiPassword, userName, userPassword,
					new OnAsyncTaskFailedRedirectListener<LoyaltyLogin,String>(listener) {
						@Override 
						public void onTaskCompleteSuccess(LoyaltyLogin login) {
							try {
								String token = login.getKey();
								// An empty key is handled like a missing one. For example, key ""
								// leaves token null and takes the failure branch below.
								if(token != null  && token.length() == 0)
									token = null;
								LoyaltyServer.token = token;
								LoyaltyServer.userTags = login.getTags();
								LoyaltyServer.loginText = login.getText();
								if(token == null) {
									// This calls the overriding onTaskFailed below, not the
									// inherited one. The caller therefore gets a LoginError (for
									// example "Authentication failed" when the text is empty), and
									// queued callers get the same error.
									onTaskFailed(new LoginError(login.getText()));
								}
								else {
									OnAsyncTaskCompleteListener<String> baseListener = getBaseListener();
									// A null base listener is skipped on success. Queued callers
									// are still answered, also when the base listener throws.
									if(baseListener != null)
										try {
											baseListener.onTaskCompleteSuccess(login.getText());
										}
										catch(Exception ex) {
										}
								}
								// Reached on both branches. After success, each queued caller gets
								// the login text. After the failure branch the queue was already
								// drained by onTaskFailed, so this mostly just clears loging
								// again.
								DoPendingLogin(login.getText(), null);
								// Runs after the login queue, so queued login callers see the new
								// token before a queued logout clears it.
								DoPendingLogout();
							}
							catch(Exception ex) {
								// If anything above throws, for example on a null login object,
								// loging is cleared so the next Login sends a fresh request.
								// Callers still in pendingPostLogin are answered when that later
								// login drains the queue.
								synchronized(LogingLock) {
									loging = false;
								}
							}
						}
						@Override
						public void onTaskFailed(Exception e) {
							try {
								// The inherited handler deals with the caller's own listener
								// first. Queued callers then get the same exception, and queued
								// logouts are applied.
								super.onTaskFailed(e);
								DoPendingLogin(null, e);
								DoPendingLogout();
							}
							catch(Exception ex) {
								synchronized(LogingLock) {
									loging = false;
								}
							}
						}
					});
		}
		catch(Exception e) {
			DoPendingLogin(null, e);
			DoPendingLogout();
			if(listener != null)
				listener.onTaskFailed(e);
		}
	}
	
	/**
	 * Takes one listener at a time under the lock and calls it outside the lock. A listener that
	 * calls Login again therefore lands back in the queue and is answered by this same loop with
	 * the same result. loging is cleared in the same locked block that finds the queue empty, so
	 * no caller can be queued after the last check and left unanswered.
	 */
	static private void DoPendingLogin(String msg, Exception e) {
		while(true) {
			OnAsyncTaskCompleteListener<String> l = null;
			synchronized(LogingLock) {
				if(pendingPostLogin.size() > 0) {
					l = pendingPostLogin.get(0);
					pendingPostLogin.remove(0);
				}
				else {
					loging = false;
					break;
				}
			}
			if(l != null) {
				try {
					// Every queued caller gets the same outcome: the exception when one was
					// passed, otherwise the login text. A listener that throws is ignored so the
					// remaining callers are still answered.
					if(e != null)
						l.onTaskFailed(e);
					else
						l.onTaskCompleteSuccess(msg);
				}
				catch(Exception ex) {
					
				}
			}
		}
	}

	static private void DoPendingLogout() {
		// The token is cleared once, before any logout listener runs, and only when a logout was
		// queued. An empty queue leaves the token from the login that just ended in place.
		synchronized(LogingLock) {
			if(pendingPostLogout.size() > 0)
				LoyaltyServer.token = null;
		}
		// Same take-one-then-call pattern as DoPendingLogin, so a logout listener can call Logout
		// or Login without holding the lock.
		while(true) {
			OnAsyncTaskCompleteListener<String> l = null;
			synchronized(LogingLock) {
				if(pendingPostLogout.size() > 0) {
					l = pendingPostLogout.get(0);
					pendingPostLogout.remove(0);
				}
				else
					return;
			}
			if(l != null) {
				try {
					l.onTaskCompleteSuccess("");
				}
				catch(Exception ex) {
					
				}
			}
		}
	}

	
	
	
	
	/**
	 * The endpoint wrappers below all share this shape. With no token, it logs in first and then
	 * sends the request with the token that login stored. With a token, it sends the request at
	 * once, and on a failure NeedLogin accepts, it drops the token, logs in and resends once. The
	 * resent request reports straight to the caller's listener, so a second such failure is not
	 * retried.
	 */
	public static void RegisterDevice(final String id, final String cardNo, final String extra1, final String extra2, final OnAsyncTaskCompleteListener<Boolean> listener) {
		// Read into a local once, so the null test and the request use the same value even if
		// another thread changes the static field meanwhile.
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Boolean>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					// Reads the static token here, after the login has ended, because the captured
					// t was null. Login failures never reach this method and go to the caller
					// through the wrapper built around listener.
					LoyaltyWebService.RegisterDevice(LoyaltyServer.token, id, cardNo, extra1, extra2, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.RegisterDevice(t, id, cardNo, extra1, extra2, new OnAsyncTaskCompleteRedirectListener<Boolean>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						// Clearing the token first means other wrappers that start meanwhile also
						// call Login. They queue behind this login instead of reusing the rejected
						// key.
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Boolean>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								// The only retry. getBaseListener is the caller's listener, so
								// whatever this second request returns, success or failure, goes
								// straight to the caller.
								LoyaltyWebService.RegisterDevice(LoyaltyServer.token, id, cardNo, extra1, extra2, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * The code is sent to the service unchanged; only GetItemImageURL pads numeric codes to 13
	 * digits.
	 */
	public static void GetItem(final String upc, final OnAsyncTaskCompleteListener<LoyaltyItem> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyItem>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetItem(LoyaltyServer.token, upc, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetItem(t, upc, new OnAsyncTaskCompleteRedirectListener<LoyaltyItem>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyItem>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetItem(LoyaltyServer.token, upc, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * upc and store are captured as final, so the retry after a re-login sends exactly the values
	 * of the first attempt.
	 */
	public static void GetItemByStore(final String upc, final String store, final OnAsyncTaskCompleteListener<LoyaltyItem> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyItem>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetItemByStore(LoyaltyServer.token, upc, store, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetItemByStore(t, upc, store, new OnAsyncTaskCompleteRedirectListener<LoyaltyItem>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyItem>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetItemByStore(LoyaltyServer.token, upc, store, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * The coordinates are forwarded as given, on both the first attempt and the retry.
	 */
	public static void GetItemByLocation(final String upc, final double latitude, final double longitude, final OnAsyncTaskCompleteListener<LoyaltyItem> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyItem>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetItemByLocation(LoyaltyServer.token, upc, latitude, longitude, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetItemByLocation(t, upc, latitude, longitude, new OnAsyncTaskCompleteRedirectListener<LoyaltyItem>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyItem>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetItemByLocation(LoyaltyServer.token, upc, latitude, longitude, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * The request carries only the token, so which customer is returned depends on the session,
	 * that is, on the customer credentials used at the last login.
	 */
	public static void GetCustomer(final OnAsyncTaskCompleteListener<LoyaltyCustomer> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyCustomer>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetCustomer(LoyaltyServer.token, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetCustomer(t, new OnAsyncTaskCompleteRedirectListener<LoyaltyCustomer>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyCustomer>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetCustomer(LoyaltyServer.token, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * All four search arguments are forwarded unchanged, and the retry repeats the same page of
	 * results rather than moving on.
	 */
	public static void SearchItems(final String searchText, final int matchLevel, final int recordCount, final int skipRecords, final OnAsyncTaskCompleteListener<ArrayList<LoyaltyItem>> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyItem>>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.SearchItems(LoyaltyServer.token, searchText, matchLevel, recordCount, skipRecords, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.SearchItems(t, searchText, matchLevel, recordCount, skipRecords, new OnAsyncTaskCompleteRedirectListener<ArrayList<LoyaltyItem>>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyItem>>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.SearchItems(LoyaltyServer.token, searchText, matchLevel, recordCount, skipRecords, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * Same as SearchItems with historyDays passed between matchLevel and recordCount. The argument
	 * order must match the service method exactly, because the three int arguments cannot be told
	 * apart by type.
	 */
	public static void SearchHistoryItems(final String searchText, final int matchLevel, final int historyDays, final int recordCount, final int skipRecords, final OnAsyncTaskCompleteListener<ArrayList<LoyaltyItem>> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyItem>>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.SearchHistoryItems(LoyaltyServer.token, searchText, matchLevel, historyDays, recordCount, skipRecords, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.SearchHistoryItems(t, searchText, matchLevel, historyDays, recordCount, skipRecords, new OnAsyncTaskCompleteRedirectListener<ArrayList<LoyaltyItem>>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyItem>>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.SearchHistoryItems(LoyaltyServer.token, searchText, matchLevel, historyDays, recordCount, skipRecords, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * Hands the service's map back unchanged. The Context overload below is the one that reads the
	 * action, data and id keys from it.
	 */
	public static void ProcessStoreQuery(final String InputType, final String InputText, final int dialogID, final OnAsyncTaskCompleteListener<Map<String,String>> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Map<String,String>>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.ProcessStoreQuery(LoyaltyServer.token, InputType, InputText, dialogID, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.ProcessStoreQuery(t, InputType, InputText, dialogID, new OnAsyncTaskCompleteRedirectListener<Map<String,String>>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Map<String,String>>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.ProcessStoreQuery(LoyaltyServer.token, InputType, InputText, dialogID, getBaseListener());;
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * Turns the query result into an RPC call. For example, {action=x, data=y, id=7} leads to
	 * RPC.call(context, "LoyaltyServer", "x", "y", 7, listener). Query failures, including login
	 * failures, still reach the listener through the redirect wrapper.
	 */
	public static void ProcessStoreQuery(final Context context, final String InputType, final String InputText, final int dialogID, final OnAsyncTaskCompleteListener<String> listener) {
		ProcessStoreQuery(InputType, InputText, dialogID, new OnAsyncTaskFailedRedirectListener<Map<String,String>,String>(listener) {
			public void onTaskCompleteSuccess(Map<String,String> result) {
				if(result != null) {
					String service = result.get("action");
					String arguments = result.get("data");
					// A missing or non-numeric id makes parseInt throw inside this callback; it is
					// not turned into a listener failure here.
					int id = Integer.parseInt(result.get("id"));
					RPC.call(context, "LoyaltyServer", service, arguments, id, super.getBaseListener());
				}
				else {
					// A null map is reported as a failure so the caller's listener is still
					// answered exactly once.
					super.getBaseListener().onTaskFailed(new Exception("Invalid server response"));
				}
			}
		});
	}
	
	/**
	 * The promotion ID and flag are forwarded as given. The Boolean result is whatever the service
	 * reports.
	 */
	public static void UpdatePromotionState(final String promotionID, final boolean checkedIn, final OnAsyncTaskCompleteListener<Boolean> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Boolean>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.UpdatePromotionState(LoyaltyServer.token, promotionID, checkedIn, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.UpdatePromotionState(t, promotionID, checkedIn, new OnAsyncTaskCompleteRedirectListener<Boolean>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Boolean>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.UpdatePromotionState(LoyaltyServer.token, promotionID, checkedIn, getBaseListener());;
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}

	/**
	 * Same shape as GetCustPromotions below; the two differ only in the service method they call.
	 */
	public static void GetPromotions(final OnAsyncTaskCompleteListener<ArrayList<LoyaltyPromotion>> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyPromotion>>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetPromotions(LoyaltyServer.token, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetPromotions(t, new OnAsyncTaskCompleteRedirectListener<ArrayList<LoyaltyPromotion>>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyPromotion>>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetPromotions(LoyaltyServer.token, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	public static void GetCustPromotions(final OnAsyncTaskCompleteListener<ArrayList<LoyaltyPromotion>> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyPromotion>>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetCustPromotions(LoyaltyServer.token, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetCustPromotions(t, new OnAsyncTaskCompleteRedirectListener<ArrayList<LoyaltyPromotion>>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,ArrayList<LoyaltyPromotion>>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetCustPromotions(LoyaltyServer.token, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	/**
	 * The record is addressed by project, package, table and record ID together. A LinkedHashMap
	 * keeps whatever insertion order the service built it in, so callers can iterate the fields in
	 * that order.
	 */
	public static void LoadPersistentData(final String projectGuid, final String packageName, final String tableName, final int recordID, final OnAsyncTaskCompleteListener<LinkedHashMap<Integer,String>> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LinkedHashMap<Integer,String>>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.LoadPersistentData(LoyaltyServer.token, projectGuid, packageName, tableName, recordID, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.LoadPersistentData(t, projectGuid, packageName, tableName, recordID, new OnAsyncTaskCompleteRedirectListener<LinkedHashMap<Integer,String>>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LinkedHashMap<Integer,String>>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.LoadPersistentData(LoyaltyServer.token, projectGuid, packageName, tableName, recordID, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}
	
	public static void InsertPersistentData(final String projectGuid, final String packageName, final String tableName, final int recordID, final String recordData, final OnAsyncTaskCompleteListener<Integer> listener) {
		// Positive IDs are negated before saving; for example, 42 is sent as -42. Zero and
		// negative IDs pass through unchanged, so an insert never reaches the service with a
		// positive ID.
		SavePersistentData(projectGuid, packageName, tableName, recordID>0?-recordID: recordID, recordData, listener);
	}

	public static void DeletePersistentData(String projectGuid, String packageName, String tableName, int recordID, OnAsyncTaskCompleteListener<Integer> listener) {
		// A delete is a save with null record data and the ID left as given.
		SavePersistentData(projectGuid, packageName, tableName, recordID, null, listener);
	}
	
	/**
	 * Insert and delete also reach the service through this method; only the ID sign and null data
	 * they pass tell them apart. The Integer result comes from the service unchanged.
	 */
	public static void SavePersistentData(final String projectGuid, final String packageName, final String tableName, final int recordID, final String recordData, final OnAsyncTaskCompleteListener<Integer> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Integer>(listener) {
				@Override 
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.SavePersistentData(LoyaltyServer.token, projectGuid, packageName, tableName, recordID, recordData, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.SavePersistentData(t, projectGuid, packageName, tableName, recordID, recordData, new OnAsyncTaskCompleteRedirectListener<Integer>(listener) {
				@Override 
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,Integer>(getBaseListener()) {
							@Override 
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.SavePersistentData(LoyaltyServer.token, projectGuid, packageName, tableName, recordID, recordData, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}

    /**
     * Both the view ID and the key are forwarded; GetTableData below takes only a key.
     */
    public static void ProcessApplicationForm(final int viewID, final String viewKey, final OnAsyncTaskCompleteListener<LoyaltyDataForm> listener) {
        String t = LoyaltyServer.token;
        if(t == null) {
            LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyDataForm>(listener) {
                @Override
                public void onTaskCompleteSuccess(String result) {
                    LoyaltyWebService.ProcessApplicationForm(LoyaltyServer.token, viewID, viewKey, getBaseListener());
                }
            });
        }
        else {
            LoyaltyWebService.ProcessApplicationForm(t, viewID, viewKey, new OnAsyncTaskCompleteRedirectListener<LoyaltyDataForm>(listener) {
                @Override
                public void onTaskFailed(Exception e) {
                    if(LoyaltyWebService.NeedLogin(e)) {
                        LoyaltyServer.token = null;
                        LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyDataForm>(getBaseListener()) {
                            @Override
                            public void onTaskCompleteSuccess(String result) {
                                LoyaltyWebService.ProcessApplicationForm(LoyaltyServer.token, viewID, viewKey, getBaseListener());
                            }
                        });
                    }
                    else
                        super.onTaskFailed(e);
                }
            });
        }
    }

    /**
     * The key is captured as final, so the retry after a re-login asks for the same view.
     */
    public static void GetTableData(final String viewKey, final OnAsyncTaskCompleteListener<LoyaltyDataTable> listener) {
        String t = LoyaltyServer.token;
        if(t == null) {
            LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyDataTable>(listener) {
                @Override
                public void onTaskCompleteSuccess(String result) {
                    LoyaltyWebService.GetTableData(LoyaltyServer.token, viewKey, getBaseListener());
                }
            });
        }
        else {
            LoyaltyWebService.GetTableData(t, viewKey, new OnAsyncTaskCompleteRedirectListener<LoyaltyDataTable>(listener) {
                @Override
                public void onTaskFailed(Exception e) {
                    if(LoyaltyWebService.NeedLogin(e)) {
                        LoyaltyServer.token = null;
                        LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyDataTable>(getBaseListener()) {
                            @Override
                            public void onTaskCompleteSuccess(String result) {
                                LoyaltyWebService.GetTableData(LoyaltyServer.token, viewKey, getBaseListener());
                            }
                        });
                    }
                    else
                        super.onTaskFailed(e);
                }
            });
        }
    }

    /**
     * The three file arguments pass through unchanged, on the first attempt and on the retry
     * alike.
     */
    public static void GetFilesData(final String fileTableName, final String fileNameKey, final String fileVersionKey, final OnAsyncTaskCompleteListener<LoyaltyFileSet> listener) {
        String t = LoyaltyServer.token;
        if(t == null) {
            LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyFileSet>(listener) {
                @Override
                public void onTaskCompleteSuccess(String result) {
                    LoyaltyWebService.GetFilesData(LoyaltyServer.token, fileTableName, fileNameKey, fileVersionKey, getBaseListener());
                }
            });
        }
        else {
            LoyaltyWebService.GetFilesData(t, fileTableName, fileNameKey, fileVersionKey, new OnAsyncTaskCompleteRedirectListener<LoyaltyFileSet>(listener) {
                @Override
                public void onTaskFailed(Exception e) {
                    if(LoyaltyWebService.NeedLogin(e)) {
                        LoyaltyServer.token = null;
                        LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,LoyaltyFileSet>(getBaseListener()) {
                            @Override
                            public void onTaskCompleteSuccess(String result) {
                                LoyaltyWebService.GetFilesData(LoyaltyServer.token, fileTableName, fileNameKey, fileVersionKey, getBaseListener());
                            }
                        });
                    }
                    else
                        super.onTaskFailed(e);
                }
            });
        }
    }

	/**
	 * All beacon IDs travel as one string argument, and the service's answer comes back as a
	 * string.
	 */
	public static void CheckBeacons(final String beaconIDs, final OnAsyncTaskCompleteListener<String> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,String>(listener) {
				@Override
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.CheckBeacons(LoyaltyServer.token, beaconIDs, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.CheckBeacons(t, beaconIDs, new OnAsyncTaskCompleteRedirectListener<String>(listener) {
				@Override
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,String>(getBaseListener()) {
							@Override
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.CheckBeacons(LoyaltyServer.token, beaconIDs, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}

	/**
	 * Takes no query arguments; the token alone selects what the service summarises.
	 */
	public static void GetSpecialsSummary(final OnAsyncTaskCompleteListener<String> listener) {
		String t = LoyaltyServer.token;
		if(t == null) {
			LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String, String>(listener) {
				@Override
				public void onTaskCompleteSuccess(String result) {
					LoyaltyWebService.GetSpecialsSummary(LoyaltyServer.token, getBaseListener());
				}
			});
		}
		else {
			LoyaltyWebService.GetSpecialsSummary(t, new OnAsyncTaskCompleteRedirectListener<String>(listener) {
				@Override
				public void onTaskFailed(Exception e) {
					if(LoyaltyWebService.NeedLogin(e)) {
						LoyaltyServer.token = null;
						LoyaltyServer.Login(new OnAsyncTaskFailedRedirectListener<String,String>(getBaseListener()) {
							@Override
							public void onTaskCompleteSuccess(String result) {
								LoyaltyWebService.GetSpecialsSummary(LoyaltyServer.token, getBaseListener());
							}
						});
					}
					else
						super.onTaskFailed(e);
				}
			});
		}
	}

	/**
	 * Builds the URL locally, with no request and no token, so it works before any login.
	 */
	public static String GetItemImageURL(String upc, int thumbnailWidth, int thumnailHeight, int transparentColor) {
		try {
			Long.parseLong(upc); // pad only numeric codes to 13 digits
			// For example, "12345" becomes "0000000012345" and a 12-digit UPC gets one leading zero.
			while (upc.length() < 13)
				upc = "0" + upc;
		} catch (Exception ex) {
			// non-numeric codes are used as they are
		}
		// The base URL from Credentials is joined directly with the file name. For example, the
		// base followed by ItemImage.jpg?n=0000000012345.
		String url = Credentials.LoyaltyServer.getURL() + "ItemImage.jpg?n="+upc;
		// Size is added only when both sides are positive. For example, 100 by 0 adds no size
		// parameters at all.
		if(thumbnailWidth > 0 && thumnailHeight > 0)
			url += "&w=" + thumbnailWidth + "&h=" + thumnailHeight;
		// -1 means no background colour, and as an ARGB int it is opaque white, so that value adds
		// nothing either. Alpha is masked off and the hex has no leading zeros; for example,
		// 0xFF00FF00 gives &b=$ff00&t=10.
		if(transparentColor != -1)
			url+= "&b=$" + Integer.toHexString(transparentColor & 0xFFFFFF) + "&t=" + Integer.toString(10);
		return url;
	}

    /**
     * Passed to listeners when a login response carries no key. A null or empty message falls back
     * to "Authentication failed", so the error always has text.
     */
    public static class LoginError extends Exception {
		private static final long serialVersionUID = -5658462809840077577L;
		public LoginError(String msg) {
			super((msg == null || msg.length() == 0)?"Authentication failed":msg);
		}
	}

	public static class NotModifiedError extends Exception {
		private static final long serialVersionUID = 922722803703876991L;
	}

}
