/*
 * Builds a query-string request, fetches it in the background, and passes an HTML response stream
 * to a subclass parser. execRequest encodes the parameters with createRequest and hands the result
 * to executeTask. performTaskInBackground takes a request string of that form and prefixes it with
 * WEB_URL and a slash. It then connects, checks the content type, and delegates to
 * parseHttpResponse. Subclasses must assign WEB_URL before any request runs.
 */
package com.evdadex.common.api.helpers;

import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class AbstractHttpAsyncTask<R> extends AbstractProgressableAsyncTask<String, R> {

	// WEB SERVICE META-DATA
	protected String WEB_URL;

	// META-DATA
	private final String TAG = getClass().getName();

	// HELPERS
	protected static String createRequest(String url, String[] paramNM, Object[] paramVL) {
		// A null paramNM returns url unchanged. A name with no value at its index is added bare,
		// so names {a, b} and values {1} give "url?a=1&b". Values are URL-encoded ("a b" gives
		// "a%20b").
		if (paramNM != null) {
			// The "?" is added whenever paramNM is non-null, so an empty name array gives "url?"
			// with nothing after it.
			url += "?";

			for (int i = 0; i < paramNM.length; i++) {
				if (i != 0) {
					url += "&";
				}

				url += paramNM[i];

				if (i < paramVL.length) {
					url += "=" + Uri.encode(String.valueOf(paramVL[i]));
				}
			}
		}

		return url;
	}

	// CONSTRUCTOR
	public AbstractHttpAsyncTask(OnAsyncTaskCompleteListener<R> listener, IProgressTracker progressTracker) {
		super(listener, progressTracker);
	}

	// ACTIONS
	protected void execRequest(String url, boolean showModalProgress, String[] paramNM, Object[] paramVL) {
		String request = createRequest(url, paramNM, paramVL);

		executeTask(request, showModalProgress);
	}

	// HELPERS
	@Override
	protected R performTaskInBackground(String request) throws Exception {
		R response = null;

		InputStream stream = null;
		String contentType = null;

		// WEB_URL is read only here, at run time, so it can be set any time before execution.
		URL url = new URL(WEB_URL + "/" + request);

		try {
			URLConnection connection = url.openConnection();

			connection.setUseCaches(true);

			connection.connect();

			contentType = connection.getContentType();
			stream = connection.getInputStream();
		} catch (Exception e) {
			// A failure without a message is wrapped in a readable one with the original as its
			// cause; any failure that has a message is rethrown unchanged.
			if (e.getMessage() == null) {
				throw new Exception("Cannot connect to remote server.", e);
			} else {
				throw e;
			}
		}

		// Only HTML is accepted: "text/html; charset=utf-8" matches the prefix test, while
		// "application/json" or a missing type throws.
		if (contentType != null && (contentType.equals("html") || contentType.equals("text/html") || contentType.startsWith("text/html;"))) {
			// The stream is passed on open and is not closed in this method, so the parser
			// receives it unread.
			response = parseHttpResponse(request, stream);
		} else {
			throw new Exception("Invalid result type");
		}

		return response;
	}

	protected abstract R parseHttpResponse(String request, Object content) throws Exception;
}
