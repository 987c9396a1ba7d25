// Stand-in for ksoap2's org.ksoap2.SoapEnvelope: SOAP 1.1 constants, the request body and the
// parsed reply, written and read by HttpTransportSE.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	protected SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request document. */
	public abstract String write();

	/** Reads a reply envelope into bodyIn (a SoapFault for a Fault). */
	public abstract void parse(XmlPullParser p) throws IOException, XmlPullParserException;
}
