// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a SoapObject request as the body (operation element in its namespace, parameters as
 * unqualified child elements, null as xsi:nil) and reads the response element back: an element
 * with child elements becomes a SoapObject, any other a SoapPrimitive (null when xsi:nil).
 * Type attributes are ignored.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first value in the response element, e.g. its "return". */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject body = (SoapObject) bodyIn;
		return body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		writer.setPrefix("n0", request.getNamespace());
		writer.startTag(request.getNamespace(), request.getName());
		writeProperties(writer, request);
		writer.endTag(request.getNamespace(), request.getName());
	}

	private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.names.get(i);
			Object value = object.values.get(i);
			writer.startTag("", name);
			if (value == null)
				writer.attribute(XSI, "nil", "true");
			else if (value instanceof SoapObject)
				writeProperties(writer, (SoapObject) value);
			else
				writer.text(value.toString());
			writer.endTag("", name);
		}
	}

	public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = read(parser);
	}

	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (object == null)
					object = new SoapObject(namespace, name);
				String child = parser.getName();
				object.addProperty(child, read(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if (object != null)
			return object;
		return nil ? null : new SoapPrimitive(text.toString());
	}
}
