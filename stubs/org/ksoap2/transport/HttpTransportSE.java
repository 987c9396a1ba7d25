// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: POSTs a SOAP 1.1 envelope over
// HttpURLConnection and parses the reply (200, or 500 carrying a Fault) into the envelope.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
	/** Kept for the callers; this transport keeps no request/response dumps. */
	public boolean debug;
	private final String url;
	private final int timeout;
	private ServiceConnection connection;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		connection = new ServiceConnection(c);
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		// Always text/xml, whereas ksoap2 sends application/soap+xml for a SOAP 1.2 envelope.
		c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		c.setFixedLengthStreamingMode(request.length);
		OutputStream out = c.getOutputStream();
		out.write(request);
		out.close();
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		if (status != 200 && status != 500 || in == null) {
			c.disconnect();
			throw new IOException("HTTP request failed, HTTP status: " + status);
		}
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(in, null);
			envelope.parse(p);
		} finally {
			in.close();
		}
	}

	public ServiceConnection getConnection() {
		return connection;
	}
}
