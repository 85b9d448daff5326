/*
 * Tests a download servlet by booting the project's web.xml in embedded Jetty on a loopback port
 * and sending real GET requests to /download. Most tests write a mapping file into a temporary
 * root with startWith, which restarts the server on that root. get reads the whole body and keeps
 * the connection in a field so that headers can be checked afterwards. The cases cover a bundled
 * file with download and cache headers, an absolute path, an HTTP relay, reloading a changed
 * mapping, HTML error pages and a cap on mapping lines.
 */
package com.lanbetra.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs the project's web.xml in embedded Jetty and sends real requests to the servlet. */
public class SecureDownloadServletTest {

	private static final String WEBAPP = "src/main/webapp";
	/**
	 * Relative to the web app root; startWith writes it and reloadsChangedMapping rewrites it.
	 */
	private static final String MAPPING = "WEB-INF/downloads.txt"; // web.xml's "base"

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;
	/**
	 * Set by each get call so that a test can read the response headers after the body has been
	 * returned.
	 */
	private HttpURLConnection conn;

	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	/**
	 * Stops any running server first so that one test can restart on another root. Port 0 lets the
	 * OS pick a free port, which get reads back from the first connector. The descriptor always
	 * comes from the project, even when the resource base is a temporary folder.
	 */
	private void start(String resourceBase) throws Exception {
		stop();
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext();
		app.setResourceBase(resourceBase);
		app.setDescriptor(WEBAPP + "/WEB-INF/web.xml");
		app.setContextPath("/");
		server.setHandler(app);
		server.start();
	}

	/** Starts the web app on a temporary root whose mapping file holds the given lines. */
	private File startWith(String mapping) throws Exception {
		File root = tmp.getRoot();
		write(new File(root, MAPPING), mapping);
		start(root.getPath());
		return root;
	}

	private static void write(File file, String text) throws IOException {
		// Creates WEB-INF under the temporary root before the first write there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private byte[] get(String query) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/download?" + query).openConnection();
		// getInputStream throws on a 4xx or 5xx status, so the error-page tests only pass if those
		// pages come back with a non-error status.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			for (int n; (n = in.read(buff)) != -1;)
				out.write(buff, 0, n);
			return out.toByteArray();
		}
	}

	private String page(String query) throws IOException {
		return new String(get(query), StandardCharsets.UTF_8);
	}

	@Test
	public void servesMappedFile() throws Exception {
		start(WEBAPP);
		byte[] expected = Files.readAllBytes(new File(WEBAPP, "WEB-INF/files/example.txt").toPath());
		assertArrayEquals(expected, get("example.txt"));
		assertEquals("application/octet-stream", conn.getContentType());
		assertEquals("attachment;filename=\"example.txt\"", conn.getHeaderField("Content-Disposition"));
		assertEquals(expected.length, conn.getContentLength());
		assertEquals("max-age=3600", conn.getHeaderField("Cache-Control"));
		// Milliseconds until Expires. HTTP dates have whole-second resolution, so ten seconds of
		// slack are allowed. For example, a header set 3600 s ahead and read 2 s later gives
		// 3598000, which is inside the window.
		long expires = conn.getHeaderFieldDate("Expires", 0) - System.currentTimeMillis();
		assertTrue(expires > 3590 * 1000L && expires <= 3600 * 1000L);

		File target = tmp.newFile("outside.bin");
		write(target, "absolute");
		startWith("my file=" + target.getAbsolutePath() + "\n");
		// %6D decodes to m and + to a space, so the servlet must look up the decoded key "my
		// file".
		assertEquals("absolute", page("%6Dy+file"));
		assertEquals("attachment;filename=\"my file\"", conn.getHeaderField("Content-Disposition"));
	}

	@Test
	public void relaysHttpMapping() throws Exception {
		byte[] body = "remote bytes".getBytes(StandardCharsets.UTF_8);
		HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		remote.createContext("/r.bin", ex -> {
			// A fixed length lets the test check that the relay passes on Content-Length.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		remote.start();
		try {
			startWith("remote=http://127.0.0.1:" + remote.getAddress().getPort() + "/r.bin\n");
			assertArrayEquals(body, get("remote"));
			assertEquals(body.length, conn.getContentLength());
			assertEquals("application/octet-stream", conn.getContentType());
		} finally {
			remote.stop(0);
		}
	}

	@Test
	public void reloadsChangedMapping() throws Exception {
		File root = startWith("old=WEB-INF/f.txt\n");
		write(new File(root, "WEB-INF/f.txt"), "data");
		assertEquals("data", page("old"));

		File mapping = new File(root, MAPPING);
		long before = mapping.lastModified();
		write(mapping, "new=WEB-INF/f.txt\n");
		// Moves the timestamp ten seconds ahead so the rewrite is seen as a change even within the
		// filesystem's timestamp granularity.
		mapping.setLastModified(before + 10000);
		assertEquals("data", page("new"));
		assertTrue(page("old").contains("Could not find file old"));
	}

	@Test
	public void refusesWithErrorPages() throws Exception {
		startWith("gone=WEB-INF/missing.txt\n");
		assertTrue(page("").contains("Download: Could not get file name"));
		// %3Cb%3E decodes to <b>, and the page must escape it.
		assertTrue(page("%3Cb%3E").contains("Could not find file &lt;b&gt;"));
		String missing = page("gone");
		assertTrue(missing.contains("Could not read file gone") && missing.contains("file does not exist"));
		assertEquals("text/html", conn.getContentType().split(";")[0]);

		// A root with no mapping file must give the configuration error page.
		start(tmp.newFolder("empty").getPath());
		assertTrue(page("example.txt").contains("Download: configuraion error"));
	}

	@Test
	public void readsOnlyFirstFiveNonEmptyLines() throws Exception {
		// Blank lines are skipped, but the comment line counts, so k5 is the fifth non-empty line
		// and k6 the sixth.
		File root = startWith("# comment\n\nk2=WEB-INF/f.txt\nk3=WEB-INF/f.txt\n\nk4=WEB-INF/f.txt\n"
				+ "k5=WEB-INF/f.txt\nk6=WEB-INF/f.txt\n");
		write(new File(root, "WEB-INF/f.txt"), "data");
		assertEquals("data", page("k5"));
		assertTrue(page("k6").contains("Could not find file k6"));
	}
}
