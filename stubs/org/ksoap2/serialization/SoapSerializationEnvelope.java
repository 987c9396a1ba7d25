// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the request
// .NET style (method element in its namespace, parameters inheriting it) and reads the reply.
package org.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Requests are always written .NET style; every caller sets this. */
	public boolean dotNet;
	/** false: each parameter carries i:type (d:string, d:int, ...). */
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first child of the reply element; null when it has none or is nil. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
		SoapObject o = (SoapObject) bodyIn;
		// Only the first child is returned, whereas ksoap2 returns a Vector of all children when
		// the reply element has more than one.
		return o == null || o.properties.isEmpty() ? null : o.properties.get(0).value;
	}

	@Override
	public String write() {
		SoapObject o = (SoapObject) bodyOut;
		// The envelope namespace is SOAP 1.1's whatever version was given, whereas ksoap2 writes
		// the SOAP 1.2 namespace for VER12.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:i=\"")
			.append(XSI).append("\" xmlns:d=\"").append(XSD).append("\" xmlns:v=\"").append(ENV).append("\"><v:Body><")
			.append(o.name).append(" xmlns=\"").append(escape(o.namespace)).append("\">");
		for (PropertyInfo pi : o.properties) {
			Object v = pi.value;
			b.append('<').append(pi.name);
			if (v == null) {
				b.append(" i:nil=\"true\" />");
				continue;
			}
			if (!implicitTypes) b.append(" i:type=\"d:").append(xsdType(v)).append('"');
			b.append('>').append(escape(v instanceof byte[] ? Base64.encode((byte[]) v) : String.valueOf(v)))
				.append("</").append(pi.name).append('>');
		}
		return b.append("</").append(o.name).append("></v:Body></v:Envelope>").toString();
	}

	private static String xsdType(Object v) {
		if (v instanceof Integer) return "int";
		if (v instanceof Long) return "long";
		if (v instanceof Boolean) return "boolean";
		if (v instanceof Double) return "double";
		if (v instanceof byte[]) return "base64Binary";
		return "string";
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\r': b.append("&#13;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	@Override
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		bodyIn = null;
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (p.nextTag() == XmlPullParser.START_TAG && !"Body".equals(p.getName())) read(p, null);
		p.require(XmlPullParser.START_TAG, ENV, "Body");
		if (p.nextTag() != XmlPullParser.START_TAG) return;
		SoapObject o = new SoapObject(p.getNamespace(), p.getName());
		read(p, o);
		// Only faultcode and faultstring are kept, whereas ksoap2's SoapFault also holds
		// faultactor and detail.
		if (ENV.equals(o.namespace) && "Fault".equals(o.name))
			bodyIn = new SoapFault(String.valueOf(o.getProperty("faultcode")), String.valueOf(o.getProperty("faultstring")));
		else
			bodyIn = o;
	}

	/** Reads the element at p up to its end tag: child elements go into o (an anyType object if null). */
	private static Object read(XmlPullParser p, SoapObject o) throws IOException, XmlPullParserException {
		boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
		StringBuilder text = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.TEXT) text.append(p.getText());
			else if (p.getEventType() == XmlPullParser.START_TAG) {
				if (o == null) o = new SoapObject(XSD, "anyType");
				String name = p.getName();
				o.addProperty(name, read(p, null));
			} else if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document", p, null);
		}
		if (nil) return null;
		if (o == null && text.length() > 0) return new SoapPrimitive(text.toString());
		return o != null ? o : new SoapObject(XSD, "anyType");
	}
}
