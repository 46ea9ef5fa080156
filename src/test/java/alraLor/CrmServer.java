package alraLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts stubs/crm_server.py once per test JVM, on a free port with a fresh data folder, as the JVM's HTTP and HTTPS
 * proxy; https:// connections trust the certificate it made.
 */
public final class CrmServer {
	public static final String URL = "http://crm.example.com/site/soap.php";
	private static Process process;

	public static synchronized void start() throws Exception {
		if (process != null)
			return;
		File data = Files.createTempDirectory("crm-data").toFile();
		process = new ProcessBuilder("python3", "stubs/crm_server.py", "--port", "0", "--data", data.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("listening on ")) {
		}
		if (line == null)
			throw new IllegalStateException("CRM server stand-in did not start");
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			// For "listening on 51234" both schemes get proxyPort "51234".
			System.setProperty(scheme + ".proxyPort", line.substring("listening on ".length()).trim());
		}
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null);
		try (InputStream cert = new FileInputStream(new File(data, "tls.crt"))) {
			trusted.setCertificateEntry("crm", CertificateFactory.getInstance("X.509").generateCertificate(cert));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Keeps reading the child's output so it never blocks on a full pipe; as a daemon it does
		// not hold the JVM open.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** A new stand-in on fresh seed data, for tests that count what the store holds. */
	public static synchronized void restart() throws Exception {
		// Needs start to have run, since process is dereferenced here.
		process.destroy();
		// Waiting lets the old child exit before a new one starts.
		process.waitFor();
		process = null;
		start();
	}
}
