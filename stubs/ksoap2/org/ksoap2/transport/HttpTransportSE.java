// Stand-in for ksoap2-android (not served by any package registry here): only what the app's SOAP client uses.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/** Posts a SOAP 1.1 envelope over HttpURLConnection (http or https) and reads the answer into it. */
public class HttpTransportSE {
	protected String url;
	/** Connect and read timeout in milliseconds. */
	protected int timeout = 20000;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends envelope.bodyOut with the given SOAPAction header and fills envelope.bodyIn.
	 * A Fault answer is thrown as SoapFault; any other HTTP error as IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer writer = factory.newSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();
		byte[] body = request.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();

			int status = connection.getResponseCode();
			InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (is == null)
				throw new IOException("HTTP " + status);
			try {
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, null);
				envelope.parse(parser);
			} catch (XmlPullParserException e) {
				if (status >= 400)
					throw new IOException("HTTP " + status);
				throw e;
			} finally {
				is.close();
			}
			if (envelope.bodyIn instanceof SoapFault)
				throw (SoapFault) envelope.bodyIn;
			if (status >= 400)
				throw new IOException("HTTP " + status);
		} finally {
			connection.disconnect();
		}
	}
}
