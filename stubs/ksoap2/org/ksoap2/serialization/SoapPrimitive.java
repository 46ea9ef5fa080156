// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2.serialization;

/** A received element holding only text; toString() gives the text. */
public class SoapPrimitive {
	protected String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
