/*
 * Static helpers send SOAP calls to the loyalty server and turn each reply into a typed result for
 * a callback. Each helper builds a new task, lists parameter names and values as two parallel
 * arrays in matching order, and passes them to the inherited execRequest with a namespace and an
 * operation name. The reply comes back through parseSOAPResponse, which picks a parser by that
 * same operation name and casts the result to the task's type parameter. The cast is unchecked, so
 * the callback type each helper declares must match what its branch in parseSOAPResponse builds.
 * Every task goes to the one endpoint in URL; only the namespace and operation name differ between
 * calls.
 */
package com.evdadex.common.api;

import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.IProgressTracker;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;
import com.evdadex.common.api.helpers.AbstractSoapAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyCustomer;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataForm;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataTable;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyFileSet;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyItem;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyLogin;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyPromotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class LoyaltyWebService<R> extends AbstractSoapAsyncTask<R>
{
	/**
	 * Endpoint for every request, whichever namespace it uses. As an instance field it is set
	 * right after the superclass constructor returns and before the rest of this class's
	 * constructor runs, so the constructor can copy it into WSDL_URL.
	 */
	private	String	URL	= Credentials.LoyaltyServer.getURL() + "soap/ISecurity";

	/**
	 * Used by Login and by the three persistent-data calls; every other helper uses
	 * NAMESPACE_BaseTables.
	 */
	private	static	final	String	NAMESPACE_Session		= "urn:SecurityIntf-ISecurity";		// наше пространство имен сервиса
	private	static	final	String	NAMESPACE_BaseTables	= "urn:BaseTablesIntf-IBaseTables";	// наше пространство имен сервиса

	/**
	 * These operation names are sent to the server and also serve as dispatch keys in
	 * parseSOAPResponse, so renaming one changes both. Some helpers use names that differ from
	 * their own: Login uses GetToken, SearchHistoryItems uses SearchCardItems and
	 * UpdatePromotionState uses ClipCoupon.
	 */
	public	static	final	String					METHOD_NAME_GetToken			= "GetAccountTokenID";
	public	static	final	String					METHOD_NAME_RegisterDevice		= "RegisterDevice";
	public	static	final	String					METHOD_NAME_GetItem				= "GetUPCItem";
	public	static	final	String					METHOD_NAME_GetItemByStore		= "GetUPCItemByStore";
	public	static	final	String					METHOD_NAME_GetItemByLocation	= "GetUPCItemByGPS";
	public	static	final	String					METHOD_NAME_GetCustomer			= "FindCustomerByCardAndPIN";
	public	static	final	String					METHOD_NAME_SearchItems			= "SearchUPCItems";
	public	static	final	String					METHOD_NAME_SearchCardItems		= "SearchCardSalesUPCItems";
	public	static	final	String					METHOD_NAME_GetPromotions		= "GetActiveWebPromotions";
	public	static	final	String					METHOD_NAME_GetCustPromotions	= "GetPersonalWebPromotions";
	public	static	final	String					METHOD_NAME_ClipCoupon			= "ClipCoupon";
	public	static	final	String					METHOD_NAME_ProcessStoreQuery	= "ProcessStoreQuery";
	public	static	final	String					METHOD_NAME_LoadPersistentData	= "LoadPersistentData";
	public	static	final	String					METHOD_NAME_SavePersistentData	= "SavePersistentData";
	public	static	final	String					METHOD_NAME_DeletePersistentData= "DeletePersistentData";
	public	static	final	String					METHOD_NAME_ProcessApplicationForm	= "ProcessApplicationForm";
	public	static	final	String					METHOD_NAME_GetTableData		= "GetTableData";
	public	static	final	String					METHOD_NAME_GetFilesData		= "GetFilesData";
	public	static	final	String					METHOD_NAME_CheckBeacons		= "CheckBeacons";
	public	static	final	String					METHOD_NAME_GetSpecialsSummary	= "GetSpecialsSummary";


	/**
	 * Returns true only for a LoyaltyErrorException that reports a token error; any other
	 * exception, or null, gives false.
	 */
	public static boolean NeedLogin(Exception ex) {
		return ex instanceof LoyaltyWebServiceParsers.LoyaltyErrorException &&((LoyaltyWebServiceParsers.LoyaltyErrorException) ex).isTokenError();
	}

	/**
	 * Callers in this class pass a null tracker; a new instance is built for each request.
	 */
	public LoyaltyWebService(OnAsyncTaskCompleteListener<R> callback, IProgressTracker tracker)
	{
		super(callback, tracker);
		// WSDL_URL and isDelphi are inherited fields that configure the request before execRequest
		// is called.
		WSDL_URL		= URL;
		this.isDelphi	= true;
	}

	/**
	 * The reply carries no response code to verify; parseSOAPResponse skips verifyResponceCode for
	 * this operation only and builds a LoyaltyLogin from the "return", "ResponseText" and "Tags"
	 * fields.
	 */
	public static void Login(String uname, String pass, String account, String pin, OnAsyncTaskCompleteListener<LoyaltyLogin> callback)
	{
		LoyaltyWebService<LoyaltyLogin> task	= new LoyaltyWebService<LoyaltyLogin>(callback, null);
		task.execRequest(NAMESPACE_Session,
							METHOD_NAME_GetToken,
							true,
							new String[] {
								"UserName",
								"Password",
								"Account",
								"WebPin"
							},
							new String[] {
									uname,
									pass,
									account,
									pin
							});
	}

	/**
	 * The device type is fixed as "ANDROID". The name, longi and lati arguments are sent as
	 * CardNo, Extra1 and Extra2 in that order. The callback receives true once the response code
	 * check passes.
	 */
	public static void RegisterDevice(String token, String device, String name, String longi, String lati, OnAsyncTaskCompleteListener<Boolean> callback)
	{
		LoyaltyWebService<Boolean> task	= new LoyaltyWebService<Boolean>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_RegisterDevice,
							false,
							new String[] {
								"TokenID",
								"DeviceID",
								"DeviceType",
								"CardNo",
								"Extra1",
								"Extra2"
							},
							new String[] {
									token,
									device,
									"ANDROID",
									name,
									longi,
									lati
							});
	}

	public static void GetItem(String token, String code, OnAsyncTaskCompleteListener<LoyaltyItem> callback)
	{
		// Left-pads the code with zeros to 13 characters; longer codes are left as they are.
		while (code.length() < 13)
			code	= "0" + code;

		// Then forces the last character to "0". For example, "12345" becomes "0000000012345" and
		// then "0000000012340". A code that already ends in "0" is unchanged.
		if (code != null && code.length() > 0 && !code.endsWith("0"))
			code	= code.substring(0, code.length()-1) + "0";

		LoyaltyWebService<LoyaltyItem> task	= new LoyaltyWebService<LoyaltyItem>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetItem,
							false,
							new String[] {
								"TokenID",
								"UPC_NO"
							},
							new String[] {
									token,
									code
							});
	}

	/**
	 * Uses the same code normalisation as GetItem. The reply is parsed together with promotions
	 * and a store address, in the branch shared with GetItemByLocation.
	 */
	public static void GetItemByStore(String token, String code, String sid, OnAsyncTaskCompleteListener<LoyaltyItem> callback)
	{
		while (code.length() < 13)
			code	= "0" + code;

		if (code != null && code.length() > 0 && !code.endsWith("0"))
			code	= code.substring(0, code.length()-1) + "0";

		LoyaltyWebService<LoyaltyItem> task	= new LoyaltyWebService<LoyaltyItem>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetItemByStore,
							false,
							new String[] {
								"TokenID",
								"UPC_NO",
								"STORE_NO"
							},
							new String[] {
									token,
									code,
									sid
							});
	}

	/**
	 * Same code normalisation as GetItem. The coordinates are sent with 8 decimals and a decimal
	 * point in every locale, for example 1.5 becomes "1.50000000".
	 */
	public static void GetItemByLocation(String token, String code, double lati, double longi, OnAsyncTaskCompleteListener<LoyaltyItem> callback)
	{
		while (code.length() < 13)
			code	= "0" + code;

		if (code != null && code.length() > 0 && !code.endsWith("0"))
			code	= code.substring(0, code.length()-1) + "0";

		LoyaltyWebService<LoyaltyItem> task	= new LoyaltyWebService<LoyaltyItem>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetItemByLocation,
							false,
							new String[] {
								"TokenID",
								"UPC_NO",
								"LATITUDE",
								"LONGITUDE"
							},
							new String[] {
									token,
									code,
									String.format(Locale.US, "%.8f", lati),
									String.format(Locale.US, "%.8f", longi)
							});
	}

	public static void GetCustomer(String token, OnAsyncTaskCompleteListener<LoyaltyCustomer> callback)
	{
		LoyaltyWebService<LoyaltyCustomer> task	= new LoyaltyWebService<LoyaltyCustomer>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetCustomer,
							false,
							new String[] {
								"TokenID"
							},
							new String[] {
									token
							});
	}

	/**
	 * The three integers are sent as decimal strings under MatchLevel, RecordsCount and
	 * SkipRecords. Null items in the reply array are dropped, so the list can be shorter than the
	 * number of entries returned.
	 */
	public static void SearchItems(String token, String text, int match, int records, int skip, OnAsyncTaskCompleteListener<ArrayList<LoyaltyItem>> callback)
	{
		LoyaltyWebService<ArrayList<LoyaltyItem>> task	= new LoyaltyWebService<ArrayList<LoyaltyItem>>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_SearchItems,
							false,
							new String[] {
								"TokenID",
								"SearchText",
								"MatchLevel",
								"RecordsCount",
								"SkipRecords"
							},
							new String[] {
									token,
									text,
									Integer.toString(match),
									Integer.toString(records),
									Integer.toString(skip)
							});
	}

	/**
	 * Same as SearchItems with an extra HistoryDays value, and uses the SearchCardItems operation.
	 * Its reply is parsed by the same branch.
	 */
	public static void SearchHistoryItems(String token, String text, int match, int days, int records, int skip, OnAsyncTaskCompleteListener<ArrayList<LoyaltyItem>> callback)
	{
		LoyaltyWebService<ArrayList<LoyaltyItem>> task	= new LoyaltyWebService<ArrayList<LoyaltyItem>>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_SearchCardItems,
							false,
							new String[] {
								"TokenID",
								"SearchText",
								"MatchLevel",
								"HistoryDays",
								"RecordsCount",
								"SkipRecords"
							},
							new String[] {
									token,
									text,
									Integer.toString(match),
									Integer.toString(days),
									Integer.toString(records),
									Integer.toString(skip)
							});
	}

	/**
	 * The callback gets a map with the keys "action", "data" and "id", built from the reply fields
	 * Action, Data and ID.
	 */
	public static void ProcessStoreQuery(String token, String action, String data, int id, OnAsyncTaskCompleteListener<Map<String,String>> callback)
	{
		LoyaltyWebService<Map<String,String>> task	= new LoyaltyWebService<Map<String,String>>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_ProcessStoreQuery,
							false,
							new String[] {
								"TokenID",
								"InputType",
								"StoreQuery",
								"ID"
							},
							new String[] {
									token,
									action,
									data,
									Integer.toString(id)
							});
	}

	/**
	 * The callback gets the records keyed by their numeric ID, in ascending ID order.
	 */
	public static void LoadPersistentData(String token, String proj, String own, String table, int recno, OnAsyncTaskCompleteListener<LinkedHashMap<Integer,String>> callback)
	{
		LoyaltyWebService<LinkedHashMap<Integer,String>> task	= new LoyaltyWebService<LinkedHashMap<Integer,String>>(callback, null);
		task.execRequest(NAMESPACE_Session,
							METHOD_NAME_LoadPersistentData,
							false,
							new String[] {
								"TokenID",
								"Project",
								"Owner",
								"TableName",
								"RecordID"
							},
							new String[] {
									token,
									proj,
									own,
									table,
									Integer.toString(recno)
							});
	}

	/**
	 * A null data value is not sent; the call becomes DeletePersistentData with the same
	 * arguments. Its callback then receives 0 instead of a record number.
	 */
	public static void SavePersistentData(String token, String proj, String own, String table, int recno, String data, OnAsyncTaskCompleteListener<Integer> callback)
	{
		if (data == null)
		{
			DeletePersistentData(token, proj, own, table, recno, callback);
			return;
		}

		LoyaltyWebService<Integer> task	= new LoyaltyWebService<Integer>(callback, null);
		task.execRequest(NAMESPACE_Session,
							METHOD_NAME_SavePersistentData,
							true,
							new String[] {
								"TokenID",
								"Project",
								"Owner",
								"TableName",
								"RecordID",
								"Data"
							},
							new String[] {
									token,
									proj,
									own,
									table,
									Integer.toString(recno),
									data
							});
	}

	/**
	 * The callback receives 0 once the response code check passes.
	 */
	public static void DeletePersistentData(String token, String proj, String own, String table, int recno, OnAsyncTaskCompleteListener<Integer> callback)
	{
		LoyaltyWebService<Integer> task	= new LoyaltyWebService<Integer>(callback, null);
		task.execRequest(NAMESPACE_Session,
							METHOD_NAME_DeletePersistentData,
							true,
							new String[] {
								"TokenID",
								"Project",
								"Owner",
								"TableName",
								"RecordID"
							},
							new String[] {
									token,
									proj,
									own,
									table,
									Integer.toString(recno)
							});
	}

	public static void GetPromotions(String token, OnAsyncTaskCompleteListener<ArrayList<LoyaltyPromotion>> callback)
	{
		LoyaltyWebService<ArrayList<LoyaltyPromotion>> task	= new LoyaltyWebService<ArrayList<LoyaltyPromotion>>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetPromotions,
							false,
							new String[] {
								"TokenID"
							},
							new String[] {
									token
							});
	}

	public static void GetCustPromotions(String token, OnAsyncTaskCompleteListener<ArrayList<LoyaltyPromotion>> callback)
	{
		LoyaltyWebService<ArrayList<LoyaltyPromotion>> task	= new LoyaltyWebService<ArrayList<LoyaltyPromotion>>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetCustPromotions,
							false,
							new String[] {
								"TokenID"
							},
							new String[] {
									token
							});
	}

	/**
	 * The flag is sent as the literal string "true" or "false". The reply is read as true once its
	 * response code is verified.
	 */
	public static void UpdatePromotionState(String token, String id, boolean clipped, OnAsyncTaskCompleteListener<Boolean> callback)
	{
		LoyaltyWebService<Boolean> task	= new LoyaltyWebService<Boolean>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_ClipCoupon,
							true,
							new String[] {
								"TokenID",
								"PromotionID",
								"IsClipped"
							},
							new String[] {
									token,
									id,
									clipped ? "true" : "false"
							});
	}

	/**
	 * The form ID is sent as a decimal string, while the record ID is passed through unchanged as
	 * a string.
	 */
	public static void ProcessApplicationForm(String token, int id, String recno, OnAsyncTaskCompleteListener<LoyaltyDataForm> callback)
	{
		LoyaltyWebService<LoyaltyDataForm> task	= new LoyaltyWebService<LoyaltyDataForm>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_ProcessApplicationForm,
							false,
							new String[] {
								"TokenID",
								"ApplicationID",
								"RecordID"
							},
							new String[] {
									token,
									Integer.toString(id),
									recno
							});
	}

	public static void GetTableData(String token, String table, OnAsyncTaskCompleteListener<LoyaltyDataTable> callback)
	{
		LoyaltyWebService<LoyaltyDataTable> task	= new LoyaltyWebService<LoyaltyDataTable>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetTableData,
							false,
							new String[] {
								"TokenID",
								"TableName"
							},
							new String[] {
									token,
									table
							});
	}

	public static void GetFilesData(String token, String kind, String id, String ver, OnAsyncTaskCompleteListener<LoyaltyFileSet> callback)
	{
		// A null or empty version is sent as "0".
		if (ver == null || ver.length() == 0)
			ver	= "0";

		LoyaltyWebService<LoyaltyFileSet> task	= new LoyaltyWebService<LoyaltyFileSet>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetFilesData,
							false,
							new String[] {
								"TokenID",
								"FilesKind",
								"FilesID",
								"FilesVer"
							},
							new String[] {
									token,
									kind,
									id,
									ver
							});
	}

	public static void CheckBeacons(String token, String data, OnAsyncTaskCompleteListener<String> callback)
	{
		LoyaltyWebService<String> task	= new LoyaltyWebService<String>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_CheckBeacons,
							false,
							new String[] {
								"TokenID",
								"InputData"
							},
							new String[] {
									token,
									data
							});
	}

	public static void GetSpecialsSummary(String token, OnAsyncTaskCompleteListener<String> callback)
	{
		LoyaltyWebService<String> task	= new LoyaltyWebService<String>(callback, null);
		task.execRequest(NAMESPACE_BaseTables,
							METHOD_NAME_GetSpecialsSummary,
							false,
							new String[] {
								"TokenID"
							},
							new String[] {
									token
							});
	}

	/**
	 * Dispatches on the operation name that the helper passed to execRequest. Any name not listed
	 * returns null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected R parseSOAPResponse(String methodName, SoapObject response) throws Exception
	{
		// All operations except GetToken must pass verifyResponceCode before their data is read. A
		// failure throws from here, and NeedLogin can then test that exception.
		if (!methodName.equals(METHOD_NAME_GetToken))
			LoyaltyWebServiceParsers.verifyResponceCode(methodName, response);

		if (methodName.equals(METHOD_NAME_GetToken))
		{
			return	(R)	new LoyaltyLogin(response.getPrimitivePropertySafelyAsString("return"),
												response.getPrimitivePropertySafelyAsString("ResponseText"),
												response.getPrimitivePropertySafelyAsString("Tags"));
		}
		else if (methodName.equals(METHOD_NAME_RegisterDevice))
		{
			return	(R)	Boolean.valueOf(true);
		}
		else if (methodName.equals(METHOD_NAME_GetItem))
		{
			return	(R)	LoyaltyWebServiceParsers.parseUPC((SoapObject) response.getProperty("UPCItem"));
		}
		else if (methodName.equals(METHOD_NAME_GetItemByStore) || methodName.equals(METHOD_NAME_GetItemByLocation))
		{
			// The item is parsed first, and then the promotions in the WebPromotionsArray list are
			// attached to it, leaving out any entry the parser returns as null.
			LoyaltyItem					item	=	LoyaltyWebServiceParsers.parseUPC((SoapObject) response.getProperty("UPCItem"));
			ArrayList<LoyaltyPromotion>	proms	=	new ArrayList<LoyaltyPromotion>();
			Vector						list	=	(Vector) response.getProperty("WebPromotionsArray");

			for (int i=0; i<list.size(); i++) {
				LoyaltyPromotion	prom	= LoyaltyWebServiceParsers.parsePromotion((SoapObject) list.get(i));
				if (prom != null)
					proms.add(prom);
			}
			item.setPromos(proms);

			// The store address is optional. Any exception while reading it is ignored, so the
			// item is still returned with its promotions.
			try {
				item.setDataStore(response.getPrimitivePropertyAsString("StoreAddress"));
			} catch (Exception ex) {
			}

			return	(R)	item;
		}
		else if (methodName.equals(METHOD_NAME_SearchItems) || methodName.equals(METHOD_NAME_SearchCardItems))
		{
			ArrayList<LoyaltyItem>	items	= new ArrayList<LoyaltyItem>();
			// Items from UPCItemArray are kept in reply order; null results from parseUPC are
			// skipped.
			Vector					list	= (Vector) response.getProperty("UPCItemArray");

			for (int i=0; i<list.size(); i++) {
				LoyaltyItem	item	= LoyaltyWebServiceParsers.parseUPC((SoapObject) list.get(i));
				if (item != null)
					items.add(item);
			}

			return	(R)	items;
		}
		else if (methodName.equals(METHOD_NAME_GetPromotions))
		{
			ArrayList<LoyaltyPromotion>	proms	= new ArrayList<LoyaltyPromotion>();
			Vector						list	= (Vector) response.getProperty("WebPromotionsArray");

			for (int i=0; i<list.size(); i++) {
				LoyaltyPromotion	prom	= LoyaltyWebServiceParsers.parsePromotion((SoapObject) list.get(i));
				if (prom != null)
					proms.add(prom);
			}

			return	(R)	proms;
		}
		else if (methodName.equals(METHOD_NAME_GetCustPromotions))
		{
			ArrayList<LoyaltyPromotion>	proms	= new ArrayList<LoyaltyPromotion>();
			Vector						list	= (Vector) response.getProperty("WebPromotionsArray");
			// top counts the marked promotions placed so far, which is also the index where the
			// next one is inserted. For example, the reply A, B!, C, D! gives [A], then [B!, A],
			// then [B!, A, C], and finally [B!, D!, A, C].
			int							top		= 0;

			// promotions marked with '!' in title or offer go first, keeping their order
			for (int i=0; i<list.size(); i++) {
				LoyaltyPromotion	prom	= LoyaltyWebServiceParsers.parseCustPromotion((SoapObject) list.get(i));
				if (prom != null) {
					if (!prom.getTitle().contains("!") && !prom.getOffer().contains("!"))
						proms.add(prom);
					else
						proms.add(top++, prom);
				}
			}

			return	(R)	proms;
		}
		else if (methodName.equals(METHOD_NAME_ClipCoupon))
		{
			return	(R)	Boolean.valueOf(true);
		}
		else if (methodName.equals(METHOD_NAME_GetCustomer))
		{
			// The customer is required, but the card is not. If parsing the card throws, the
			// customer is returned without one.
			LoyaltyCustomer	cust	= LoyaltyWebServiceParsers.parseCustomer((SoapObject) response.getProperty("Customer"));

			try {
				cust.setCard(LoyaltyWebServiceParsers.parseCard((SoapObject) response.getProperty("Card")));
			}
			catch (Exception e) {
			}

			return	(R)	cust;
		}
		else if (methodName.equals(METHOD_NAME_ProcessStoreQuery))
		{
			Map<String,String>	data	= new HashMap<String,String>();

			String				action	= response.getPrimitivePropertySafelyAsString("Action");
			String				mdata	= response.getPrimitivePropertySafelyAsString("Data");
			// ID is parsed as an int and turned back into a string, so "007" becomes "7". A
			// non-numeric ID throws a NumberFormatException out of this method.
			int					id		= Integer.parseInt(response.getPrimitivePropertySafelyAsString("ID"));

			data.put("action", action);
			data.put("data",   mdata);
			data.put("id",     Integer.toString(id));

			return	(R)	data;
		}
		else if (methodName.equals(METHOD_NAME_LoadPersistentData))
		{
			LinkedHashMap<Integer,String>	data	= new LinkedHashMap<Integer,String>();

			// The catch is outside the loop, so a bad record or a cast failure stops parsing.
			// Entries already read are kept and later ones are lost. A missing or null Data list
			// gives an empty map.
			try
			{
				Vector the_data = (Vector) response.getProperty("Data");
				
				for (int i=0; the_data != null && i<the_data.size(); i++) {
					SoapObject				so		= (SoapObject) the_data.get(i);
					// If IDs repeat, the later description replaces the earlier one.
					data.put(Integer.parseInt(so.getPrimitivePropertySafelyAsString("ID")), so.getPrimitivePropertySafelyAsString("DESCRIPTION"));
				}
			}
			catch (Exception ex) {
			}

			// The map is rebuilt in sorted key order so that the LinkedHashMap iterates by
			// ascending ID. For example, IDs 5, 2, 9 come out as 2, 5, 9.
			Integer[]						keys	= data.keySet().toArray(new Integer[0]);
			Arrays.sort(keys);

			LinkedHashMap<Integer,String>	ndata	= new LinkedHashMap<Integer,String>();
			for (Integer cur_id : keys)
				ndata.put(cur_id, data.get(cur_id));

			return	(R)	ndata;
		}
		else if (methodName.equals(METHOD_NAME_SavePersistentData))
		{
			// The server's RecordID is returned as the saved record number, and it can differ from
			// the one that was sent.
			int recno	= Integer.parseInt(response.getPrimitivePropertyAsString("RecordID"));
			return	(R)	Integer.valueOf(recno);
		}
		else if (methodName.equals(METHOD_NAME_DeletePersistentData))
		{
			return	(R)	Integer.valueOf(0);
		}
		else if (methodName.equals(METHOD_NAME_ProcessApplicationForm))
		{
			// Unlike most branches, the whole response is passed to the parser rather than a
			// single named property.
			return	(R)	LoyaltyWebServiceParsers.parseDataForm(response);
		}
		else if (methodName.equals(METHOD_NAME_GetTableData))
		{
			return	(R)	LoyaltyWebServiceParsers.parseDataTable((SoapObject) response.getProperty("SoapDataPacket"));
		}
		else if (methodName.equals(METHOD_NAME_GetFilesData))
		{
			return	(R)	LoyaltyWebServiceParsers.parseDataFiles(response);
		}
		else if (methodName.equals(METHOD_NAME_CheckBeacons))
		{
			// CheckBeacons and GetSpecialsSummary both return the raw OutputData string unchanged.
			return	(R)	response.getPrimitivePropertyAsString("OutputData");
		}
		else if (methodName.equals(METHOD_NAME_GetSpecialsSummary))
		{
			return	(R)	response.getPrimitivePropertyAsString("OutputData");
		}
		else
		{
			return	null;
		}
	}
}
