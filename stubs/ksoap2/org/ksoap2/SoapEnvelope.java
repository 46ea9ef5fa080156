// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * SOAP 1.1 envelope: writes Envelope/Body around bodyOut and reads the response Body into bodyIn
 * (a SoapFault when the server answered with a Fault).
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;

	/** version is VER11, the only one written. */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.startDocument("UTF-8", null);
		writer.setPrefix("v", ENV);
		writer.setPrefix("i", XSI);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.endDocument();
	}

	public void writeBody(XmlSerializer writer) throws IOException {
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		bodyIn = null;
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
				SoapFault fault = new SoapFault();
				fault.parse(parser);
				bodyIn = fault;
			} else {
				parseBody(parser);
			}
		}
	}

	public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		skip(parser);
	}

	/** Skips the element the parser stands on, up to its end tag. */
	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
		}
	}
}
