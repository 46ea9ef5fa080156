// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2.serialization;

/** A received element holding only text; toString() gives the text. */
public class SoapPrimitive {
	protected String namespace;
	protected String name;
	protected String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
