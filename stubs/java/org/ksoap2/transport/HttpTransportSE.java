// Stand-in for ksoap2's HttpTransportSE (ksoap2 is served by no registry): POSTs the envelope with
// the SOAPAction header and parses the reply into the envelope's bodyIn. Network and HTTP errors
// are IOExceptions; an HTTP 500 that carries a SOAP Fault is parsed as the fault.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;
	private static final int TIMEOUT = 20000;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
		SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
		byte[] request = soapEnvelope.write().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null)
				for (HeaderProperty h : headers)
					connection.setRequestProperty(h.getKey(), h.getValue());
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
			byte[] reply = (in == null) ? new byte[0] : readAll(in);
			if (status != 200 && !(status == 500 && reply.length > 0))
				throw new IOException("HTTP request failed, HTTP status: " + status);
			soapEnvelope.parse(reply);
			// Always null here, whereas ksoap2 returns the reply's HTTP headers as HeaderProperty
			// items.
			return null;
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			buffer.write(chunk, 0, n);
		in.close();
		return buffer.toByteArray();
	}
}
