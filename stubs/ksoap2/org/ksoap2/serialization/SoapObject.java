// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A struct or array: named properties in order. Names may repeat (array items are all "item").
 * A value is a String/number (sent as text), a SoapObject, a SoapPrimitive (received) or null.
 */
public class SoapObject {
	protected String namespace;
	protected String name;
	protected ArrayList<String> names = new ArrayList<String>();
	protected ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property of that name; a RuntimeException when there is none. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	public boolean hasProperty(String name) {
		return names.contains(name);
	}
}
