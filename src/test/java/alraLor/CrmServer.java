package alraLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Starts stubs/crm_server.py once per test JVM, on a free port with a fresh data folder, as the JVM's HTTP proxy. */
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
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring("listening on ".length()).trim());
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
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
		process.destroy();
		process.waitFor();
		process = null;
		start();
	}
}
