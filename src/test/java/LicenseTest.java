/*
 * Tests reading the licence file, trial expiry, keycode checking and the two HTTP requests the
 * licence code sends. Each test gets a fresh temporary home directory. writeLicenseFile builds a
 * licence file line by line with License.Coder. startVendor and stopVendor run a local HTTP server
 * that the JVM's http.proxyHost and http.proxyPort properties route requests to, queueing each
 * request URI. Those properties must be set before the licence code connects, and cleared
 * afterwards so that later tests don't reach the stopped server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class LicenseTest 
{
	static final String SAMPLE_KEYCODE = "2064146991";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void setUp() 
	{
		System.setProperty("user.home", home.getRoot().getPath());
	}

	/**
	 * Writes a licence file the way writeLicense does, with the given fields.
	 */
	static void writeLicenseFile(License license, boolean trial, Date installed, String code, String name) throws IOException 
	{
		// Creates the install directory if it is missing; if it already exists, mkdirs returns
		// false, which is ignored.
		new File(license.getInstallDir()).mkdirs();
		License.Coder codec = license.new Coder();
		// A fixed US locale keeps the written date format independent of the machine's default
		// locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
		try (FileWriter out = new FileWriter(new File(license.getInstallDir(), License.FILE_NAME))) 
		{
			// Each field is encrypted separately and written on its own line.
			out.write(codec.encrypt("License: " + License.LICENSE_VERSION) + "\n");
			out.write(codec.encrypt(License.PRODUCT + ": " + License.VERSION) + "\n");
			out.write(codec.encrypt("Trial: " + trial) + "\n");
			out.write(codec.encrypt("InstallationDate: " + df.format(installed)) + "\n");
			out.write(codec.encrypt("RegistrationCode: " + code) + "\n");
			out.write(codec.encrypt("RegisteredName: " + name) + "\n");
		}
	}

	@Test
	public void selfCheckReadsBackAFreshTrial() 
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes every println reach the captured buffer before it is compared.
		System.setOut(new PrintStream(captured, true));
		try 
		{
			License.main(new String[0]);
		} 
		finally 
		{
			// Restores the real System.out even if main throws.
			System.setOut(stdout);
		}
		// The trailing empty string makes the expected text end with a line separator, matching
		// the one printed after the last line; a fresh home is expected to give a trial with 14
		// days left.
		assertEquals(String.join(System.lineSeparator(), "License is trial: true", "Days left: 14", 
				"License expired: false", "codeValid: true", ""), captured.toString());
	}

	@Test
	public void trialInstalledFifteenDaysAgoHasExpired() throws IOException 
	{
		License license = new License();
		// 15 days is 15*24*60*60*1000 = 1,296,000,000 ms, and the L keeps the product in long
		// arithmetic; that is one day past the 14-day trial.
		writeLicenseFile(license, true, new Date(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000), "", "");
		license.readLicense();
		assertTrue(license.isDateExpired());
		assertFalse(license.isValid());
	}

	@Test
	public void keycodeCheck() 
	{
		License license = new License();
		// Each rejected code changes one thing from the sample: the last digit, the order of the
		// first two digits, the length, or a non-digit character.
		assertTrue(license.checkKeycode(SAMPLE_KEYCODE));
		assertFalse("wrong check digit", license.checkKeycode("2064146981"));
		assertFalse("other product code", license.checkKeycode("0264146991"));
		assertFalse("short", license.checkKeycode("206414699"));
		assertFalse("not a digit", license.checkKeycode("20641469x1"));
	}

	/**
	 * Stands in for the vendor's web server, reached through the JVM's proxy properties;
	 * records each request it is sent.
	 */
	static HttpServer startVendor(BlockingQueue<String> requests) throws IOException 
	{
		// Port 0 lets the operating system pick a free port, which is read back for the proxy
		// property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// Every path gets the same answer, so the getname request always receives "Bad
			// keycode".
			byte[] body = "Bad keycode".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	static void stopVendor(HttpServer server) 
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void firstInstallReportsProductAndPlatform() throws Exception 
	{
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		HttpServer server = startVendor(requests);
		try 
		{
			License license = new License();
			license.install();
			assertTrue(license.isInstalled());
			// If no request arrives within 10 seconds, poll returns null and the endsWith call
			// throws, which fails the test.
			String request = requests.poll(10, TimeUnit.SECONDS);
			assertTrue(request, request.endsWith("/db/trackinstall.php?product=20&platform=" 
					+ URLEncoder.encode(System.getProperty("os.name"), "UTF-8")));
		} 
		finally 
		{
			stopVendor(server);
		}
	}

	@Test
	public void registeredLicenseWithoutNameFetchesIt() throws Exception 
	{
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		HttpServer server = startVendor(requests);
		try 
		{
			License license = new License();
			writeLicenseFile(license, false, new Date(), SAMPLE_KEYCODE, "");
			license.readLicense();
			String request = requests.poll(10, TimeUnit.SECONDS);
			assertTrue(request, request.endsWith("/db/getname.php?keycode=" + SAMPLE_KEYCODE));
			// Waits for any live FetchThread, so its rewrite of the licence file finishes before
			// the file is read back.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread instanceof FetchThread)
					thread.join(10000);
		} 
		finally 
		{
			stopVendor(server);
		}
		// A new License only supplies the install directory and a decoder for reading back the
		// file as written.
		License written = new License();
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(written.getInstallDir(), License.FILE_NAME).toPath()))
			lines.add(written.new Coder().decrypt(line));
		assertTrue(lines.toString(), lines.contains("Trial: false"));
		assertTrue(lines.toString(), lines.contains("RegistrationCode: " + SAMPLE_KEYCODE));
		// After the "Bad keycode" answer, the trial flag and keycode are expected to be kept and
		// the name is expected to stay empty.
		assertTrue(lines.toString(), lines.contains("RegisteredName: "));
	}
}
