/*
 * Coupon-service client: each static method creates a fresh task, fills in named string
 * parameters, and starts a SOAP call. parseSOAPResponse then turns the reply into a coupon list or
 * a success flag, depending on the method name. The type argument R is chosen in each static
 * method to match what the parser produces for that method. The unchecked casts hold only while
 * method name and R agree. The endpoint comes from a configured base URL, while the namespace is a
 * fixed constant.
 */
package com.evdadex.common.deleted;

import com.evdadex.common.api.helpers.AbstractSoapAsyncTask;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

class CouponWebService<R> extends AbstractSoapAsyncTask<R> {

	private static final String WS_NAMESPACE = "http://www.vendor.example/CouponsService/Coupons.asmx";
	/**
	 * An instance initializer, so it runs before the constructor body copies it into WSDL_URL.
	 */
	private String URL = Credentials.CouponServer.getURL() + "CouponsService/Coupons.asmx";
	private static final String NAMESPACE_Any = WS_NAMESPACE;

	public static final String METHOD_NAME_GetCoupons = "GetCoupons";
	/**
	 * The wire names differ from the Java method names. They also name the result property, so
	 * "ClipCoupon" is read back from "ClipCouponResult".
	 */
	public static final String METHOD_NAME_LinkCoupon = "ClipCoupon";
	public static final String METHOD_NAME_UnlinkCoupon = "UnclipCoupon";

	private final String TAG = getClass().getName();

	// WEB SERVICES
	public static void GetCoupons(String cardNumber, String providerId, String merchantId,
			OnAsyncTaskCompleteListener<ArrayList<CouponServerModel.CouponItem>> listener) {
		// No progress tracker is given, and fetching runs without modal progress, while linking
		// and unlinking ask for it.
		new CouponWebService<ArrayList<CouponServerModel.CouponItem>>(listener, null).execRequest(NAMESPACE_Any, METHOD_NAME_GetCoupons, false, new String[] {
				"cardNumber", "providerId", "merchantId" }, new String[] { cardNumber, providerId, merchantId });
	}

	public static void LinkCoupon(String cardNumber, String merchantId, String couponId,
			OnAsyncTaskCompleteListener<Boolean> listener) {
		// couponId comes first in the request even though it is the last argument of this method.
		new CouponWebService<Boolean>(listener, null).execRequest(NAMESPACE_Any, METHOD_NAME_LinkCoupon, true, new String[] {
				"couponId", "cardNumber", "merchantId" }, new String[] { couponId, cardNumber, merchantId });
	}

	public static void UnlinkCoupon(String cardNumber, String merchantId, String couponId,
			OnAsyncTaskCompleteListener<Boolean> listener) {
		new CouponWebService<Boolean>(listener, null)
				.execRequest(NAMESPACE_Any, METHOD_NAME_UnlinkCoupon, true, new String[] { "couponId", "cardNumber", "merchantId" },
						new String[] { couponId, cardNumber, merchantId });
	}

	// HELPER
	public CouponWebService(OnAsyncTaskCompleteListener<R> listener, IProgressTracker progressTracker) {
		super(listener, progressTracker);

		WSDL_URL = URL;
		// Non-Delphi mode namespaces every parameter and builds the action as "namespace/method".
		isDelphi = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected R parseSOAPResponse(String methodName, SoapObject bodyIn) throws Exception {
		R result = null;

		if (methodName.equals(METHOD_NAME_GetCoupons)) {
			SoapObject responseM = null;
			ArrayList<CouponServerModel.CouponItem> couponList = new ArrayList<CouponServerModel.CouponItem>();

			// The reply must contain a GetCouponsResult child. A Type other than "Success" yields
			// an empty list, not an error.
			responseM = (SoapObject) bodyIn.getProperty("GetCouponsResult");

			if (responseM.getPropertySafelyAsString("Type").equals("Success")) {
				responseM = (SoapObject) responseM.getProperty("Data");

				// Each child of Data becomes one coupon in order, so three children give a
				// three-item list.
				for (int i = 0; i < responseM.getPropertyCount(); i++) {
					SoapObject subResponseM = (SoapObject) responseM.getProperty(i);
					CouponServerModel.CouponItem couponItem = null;

					couponItem = CouponWebServiceParsers.parseCoupon(subResponseM);					
					couponList.add(couponItem);
				}
			}

			result = (R) couponList;
		} else if (methodName.equals(METHOD_NAME_LinkCoupon) || methodName.equals(METHOD_NAME_UnlinkCoupon)) {
			// As with GetCoupons, only a result Type of "Success" counts as linked or unlinked.
			// Faults were already thrown in the base class.
			result = (R) Boolean.valueOf(((SoapObject) bodyIn.getProperty(methodName + "Result")).getPropertySafelyAsString("Type").equals("Success"));
		}

		// Method names other than the three handled here return null.
		return result;
	}
}
