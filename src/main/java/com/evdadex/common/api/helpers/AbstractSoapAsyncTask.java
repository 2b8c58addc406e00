/*
 * Builds a SOAP 1.1 call from parallel name and value arrays, sends it in the background over
 * ksoap2's HTTP transport, and passes the response body to a subclass parser. execRequest turns
 * the arrays into a SoapObject and queues it with executeTask. performTaskInBackground wraps that
 * object in an envelope and posts it to WSDL_URL with a SOAPAction built from the namespace and
 * method name, mapping failures to exceptions. Subclasses set WSDL_URL and isDelphi before use.
 * Every envelope sent is also recorded in a static history list that all instances share.
 */
package com.evdadex.common.api.helpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressWarnings("unchecked")
public abstract class AbstractSoapAsyncTask<R> extends AbstractProgressableAsyncTask<SoapObject, R> {

	// WEB SERVICE META-DATA
	protected String WSDL_URL;

	// META-DATA
	private final String TAG = getClass().getName();
	protected boolean isDelphi = false;

	// DEBUG METADATA
	static ArrayList<Object> history = new ArrayList<Object>();

	// HELPERS
	private SoapObject createRequest(String namespace, String methodName, String[] paramNM, Object[] paramVL) {
		SoapObject soapObject = new SoapObject(namespace, methodName);

		if (paramNM != null) {
			for (int i = 0; i < paramNM.length; i++) {
				PropertyInfo param = new PropertyInfo();

				// Delphi endpoints get unqualified parameter names; all others get names qualified
				// with the call's namespace.
				if (!isDelphi)
					param.setNamespace(namespace);

				param.name = paramNM[i];
				// Every parameter is declared as a string, whatever the class of its value.
				param.type = PropertyInfo.STRING_CLASS;

				// A name without a matching value is still sent, as a property with no value set.
				if (i < paramVL.length) {
					param.setValue(paramVL[i]);
				}

				soapObject.addProperty(param);
			}
		}

		return soapObject;
	}

	// CONSTRUCTOR
	public AbstractSoapAsyncTask(OnAsyncTaskCompleteListener<R> listener, IProgressTracker progressTracker) {
		super(listener, progressTracker);
	}

	// ACTIONS
	protected void execRequest(String namespace, String methodName, boolean showModalProgress, String[] paramNM, Object[] paramVL) {
		SoapObject request = createRequest(namespace, methodName, paramNM, paramVL);

		executeTask(request, showModalProgress);
	}

	// HELPERS
	@Override
	protected R performTaskInBackground(SoapObject request) throws Exception {
		SoapObject sResponse = null;
		R response = null;

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);
		// For namespace "ns" and method "GetCoupons" this gives "ns/GetCoupons", or
		// "ns#GetCoupons" when isDelphi is set.
		String soapAction = request.getNamespace() + (isDelphi ? "#" : "/") + request.getName();

		// keep only the most recent envelopes for debugging
		synchronized (history) {
			// Oldest entries are dropped until at most 100 remain, and then one is added, so the
			// list holds at most 101 envelopes.
			while (history.size() > 100)
				history.remove(0);

			history.add(envelope);
		}

		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();

		headerList.add(new HeaderProperty("User-Agent", "sample-wallet/2.1.0+"));

		try {
			// An IOException is rethrown as is. Any other failure is wrapped: without a message it
			// becomes "Cannot connect to remote server.", and with one it becomes "Service is
			// temporarily unavailable.".
			androidHttpTransport.call(soapAction, envelope, headerList);
		} catch (IOException e) {
			throw e; // throw exception to be processed by the parent
		} catch (Exception e) {
			if (e.getMessage() == null) {
				throw new Exception("Cannot connect to remote server.", e);
			} else {
				throw new Exception("Service is temporarily unavailable.", e);
			}
		}

		// A cancelled task skips parsing and returns null.
		if (!isCancelled()) {
			if (envelope.bodyIn instanceof SoapObject) {
				sResponse = (SoapObject) envelope.bodyIn;

				response = parseSOAPResponse(request.getName(), sResponse);
			} else if (envelope.bodyIn instanceof SoapFault) {
				SoapFault fault = (SoapFault) envelope.bodyIn;

				// A SOAP fault surfaces as an exception carrying the fault's message. A body of
				// any other type leaves the response null.
				throw new Exception(fault.getMessage());
			}
		}

		return response;
	}

	protected abstract R parseSOAPResponse(String methodName, SoapObject bodyIn) throws Exception;
}
