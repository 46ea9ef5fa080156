// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A SOAP 1.1 Fault sent by the server; thrown by the transport. */
public class SoapFault extends IOException {
	public String faultstring;

	/** Reads faultstring from the Fault element the parser stands on. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("faultstring"))
				faultstring = parser.nextText();
			else
				SoapEnvelope.skip(parser);
		}
	}

	public String getMessage() {
		return faultstring;
	}
}
