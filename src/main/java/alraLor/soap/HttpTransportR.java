/*
 * Builds a ksoap2 SOAP HTTP transport that, once created, makes HTTPS connections use strict
 * hostname checks.
 */
package alraLor.soap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.ksoap2.transport.HttpTransportSE;

public class HttpTransportR extends HttpTransportSE {

	public HttpTransportR(String url) {
		super(url);
		// The default is static, so it applies to every later HTTPS connection in the process, not
		// only this transport's.
		HttpsURLConnection
				.setDefaultHostnameVerifier(new StrictHostnameVerifier());
	}

	public HttpTransportR(String url, int timeOut) {
		super(url, timeOut);
		HttpsURLConnection
		.setDefaultHostnameVerifier(new StrictHostnameVerifier());
	}
}
