/*
 * Drives the NanoHTTPD test server end to end over real HTTP connections. Each test registers
 * paths with expectations or canned answers, sends requests through HttpURLConnection, and checks
 * status codes, bodies and the list returned by getErrors(). A failed expectation never fails the
 * request itself, so tests assert on error counts and messages. A fresh server on a free port is
 * started before and stopped after every test, so collected errors never carry over between tests.
 */
package org.n52.security.support.net.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NanoHTTPDTest {

	private static final String TXT = "org/n52/security/support/net/test/expected.txt";

	private NanoHTTPD m_server;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, and requests read it back through
		// getListeningPort().
		m_server = new NanoHTTPD(0);
		m_server.start();
	}

	@After
	public void stop() {
		m_server.stop();
	}

	@Test
	public void readmeExample() throws IOException {
		NanoHTTPD server = new NanoHTTPD(0);
		server.start();
		try {
			AssertionDefinition hello = server.registerPath("/hello/*");
			// The single * covers the one segment there, and the query parameter name=world
			// satisfies the expectation.
			hello.expect().method("GET").parameter("name", "world");
			hello.respondWith().contentType("text/plain;charset=UTF-8").content("Hello, world!");

			HttpURLConnection connection = (HttpURLConnection) new URL(
					"http://localhost:" + server.getListeningPort() + "/hello/there?name=world").openConnection();
			assertEquals(200, connection.getResponseCode());
			try (java.util.Scanner body = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
				// The \A delimiter makes the whole stream one token, so next() returns the full
				// body.
				assertEquals("Hello, world!", body.useDelimiter("\\A").next());
			}
			assertEquals(Collections.emptyList(), server.getErrors());
		} finally {
			server.stop();
		}
	}

	@Test
	public void servesRegisteredPathsAndAnswersNotFoundElse() throws IOException {
		m_server.registerPath("/a/*/c").respondWith().content("every");
		// Request index 0 lets this definition answer only the first matching request, so the
		// second /b/x/y finds no responder and gets 404.
		m_server.registerPath("/b/**", 0).respondWith().content("first");
		assertEquals("every", get("/a/b/c"));
		assertEquals("every", get("/a/x/c"));
		assertEquals("first", get("/b/x/y"));
		assertEquals(404, status("/b/x/y"));
		assertEquals(404, status("/nobody"));
		// Neither /checked definition responds, but the expectation-only one verifies the request,
		// so serve falls back to an empty 200.
		m_server.registerPath("/checked").expect().method("GET");
		m_server.registerPath("/check*");
		assertEquals(200, status("/checked"));
	}

	@Test
	public void pathWildcardRules() throws IOException {
		m_server.registerPath("/s/*").respondWith().noContent();
		m_server.registerPath("/d/**/x").respondWith().noContent();
		m_server.registerPath("/Case").respondWith().noContent();
		// A single * never crosses '/' while ** does, the whole path must match so /xy misses, and
		// /case misses /Case because case counts.
		assertEquals(404, status("/s/a/b"));
		assertEquals(200, status("/d/a/b/x"));
		assertEquals(404, status("/d/a/b/xy"));
		assertEquals(404, status("/case"));
	}

	@Test
	public void parameters() throws IOException {
		m_server.registerPath("/q").expect().parameters("a", "1", "b", "2").parameter("m", "1", "2")
				.notParameters("c", "1").notParameter("a", "9");
		m_server.registerPath("/f").expect().parameter("a", "1").parameter("q", "x", "y");
		m_server.registerPath("/none").expect().noParameters();
		// c=3 passes notParameters("c", "1") because only the value 1 is forbidden.
		status("/q?a=1&b=2&m=1&m=2&c=3");
		// The form body's a=1 and q=y join the query's q=x, with query values first, so q holds
		// both x and y.
		post("/f?q=x", "application/x-www-form-urlencoded", "a=1&q=y");
		status("/none");
		assertEquals(Collections.emptyList(), m_server.getErrors());
		// a, m, c and the notParameter a fail; b passes
		status("/q?a=9&b=2&m=1&c=1");
		// A bare x still counts as a parameter and adds the fifth error.
		status("/none?x");
		assertEquals(5, m_server.getErrors().size());
	}

	@Test
	public void headers() throws IOException {
		m_server.registerPath("/h").expect().header("X-One", "1").headers("x-two", "2")
				.notHeader("X-Three", "3").notHeaders("x-four", "4").contentType("text/xml");
		// Header names match regardless of case, and X-Three with value x passes
		// notHeader("X-Three", "3").
		post("/h", "text/xml", "<a/>", "x-one", "1", "X-TWO", "2", "X-Three", "x");
		assertEquals(Collections.emptyList(), m_server.getErrors());
		// X-One 2, the forbidden X-Three 3 and X-Four 4, and text/plain instead of text/xml each
		// fail, while X-Two passes, for four errors.
		post("/h", "text/plain", "a", "X-One", "2", "X-Two", "2", "X-Three", "3", "X-Four", "4");
		assertEquals(4, m_server.getErrors().size());
		// absent expected headers fail as assertions, not as a null lookup
		status("/h");
		assertEquals(7, m_server.getErrors().size());
		assertTrue(m_server.getErrors().get(6) instanceof AssertionError);
	}

	@Test
	public void method() throws IOException {
		// Lower-case post still accepts the POST request below, so method names compare regardless
		// of case.
		m_server.registerPath("/m").expect().method("post");
		post("/m", "text/plain", "x");
		assertEquals(Collections.emptyList(), m_server.getErrors());
		status("/m");
		assertEquals(1, m_server.getErrors().size());
	}

	@Test
	public void contentEqualsStringInTheRequestCharset() throws IOException {
		m_server.registerPath("/c").expect().contentEquals("grüß");
		// call() always sends UTF-8 bytes, and a content type without a charset is read as UTF-8,
		// so the text round-trips.
		post("/c", "text/plain", "grüß");
		assertEquals(Collections.emptyList(), m_server.getErrors());
		// The same UTF-8 bytes decoded as ISO-8859-1 turn ü and ß into two characters each, so the
		// comparison fails once.
		post("/c", "text/plain;charset=ISO-8859-1", "grüß");
		assertEquals(1, m_server.getErrors().size());
	}

	@Test
	public void contentEqualsFile() throws IOException {
		// The four /txt definitions name one resource in four ways: by bare classpath location,
		// relative to the class, absolute through the class, and through an explicit classloader.
		m_server.registerPath("/txt").expect().contentEqualsFile(TXT);
		m_server.registerPath("/txt").expect().contentEqualsFile("expected.txt", getClass());
		m_server.registerPath("/txt").expect().contentEqualsFile("/" + TXT, getClass());
		m_server.registerPath("/txt").expect().contentEqualsFile(TXT, getClass().getClassLoader());
		m_server.registerPath("/xml").expect().contentEqualsFile("expected.xml", getClass());
		post("/txt", "text/plain", "line 1\nline 2\n");
		post("/xml", "text/xml", "<r b='2' a=\"1\"><e/></r>");
		assertEquals(Collections.emptyList(), m_server.getErrors());
		// Each of these three posts fails at all four /txt definitions, 3 × 4 = 12, so line breaks
		// count exactly, trailing ones included.
		post("/txt", "text/plain", "line 1\nline X\n");
		post("/txt", "text/plain", "line 1\nline 2");
		post("/txt", "text/plain", "line 1\nline 2\n\n");
		assertEquals(12, m_server.getErrors().size());
		// These two posts and the /missing check together raise the count from 12 to 15.
		post("/xml", "text/xml", "<r a=\"1\" b=\"3\"><e/></r>");
		post("/xml", "text/xml", "<r a=\"1\" b=\"2\"> <e/></r>");
		m_server.registerPath("/missing").expect().contentEqualsFile("missing.txt", getClass());
		post("/missing", "text/plain", "line 1\nline 2\n");
		assertEquals(15, m_server.getErrors().size());
	}

	@Test
	public void validatorSeesTheRequest() throws IOException {
		// Only the first failing assertion in the lambda is thrown, and the server collects it as
		// an error.
		m_server.registerPath("/v").expect().that((method, header, params) -> {
			assertEquals("POST", method);
			assertEquals("yes", header.getAsString("x-test"));
			// A repeated a arrives as a List of both values rather than as a String.
			assertEquals(Arrays.asList("1", "2"), params.get("a"));
			assertTrue(params.getKeys().contains("body_content"));
		});
		post("/v?a=1&a=2", "text/plain", "x", "X-Test", "yes");
		assertEquals(Collections.emptyList(), m_server.getErrors());
		status("/v");
		// A plain GET fails the method check first, so the earliest error is that AssertionError.
		assertTrue(m_server.getErrors().get(0) instanceof AssertionError);
	}

	@Test
	public void cannedAnswer() throws IOException {
		m_server.registerPath("/any").respondWith().status(206).header("X-Multi", "a", "b")
				.contentType("text/xml").content("<a/>");
		m_server.registerPath("/empty").respondWith().noContent();
		m_server.registerPath("/latin").respondWith().contentType("text/plain;charset=ISO-8859-1")
				.content(new StringContent("grüß"));
		m_server.registerPath("/file").respondWith().file("/" + TXT, getClass());
		// Two rounds show that a definition registered without an index answers every request and
		// streams its body again each time.
		for (int i = 0; i < 2; i++) {
			final HttpURLConnection any = call("GET", "/any", null, null);
			assertEquals(206, any.getResponseCode());
			// Several header values come back joined into one field with ", ".
			assertEquals("a, b", any.getHeaderField("X-Multi"));
			assertEquals(Collections.singletonList("text/xml"), any.getHeaderFields().get("Content-Type"));
			assertEquals("<a/>", body(any.getInputStream()));
		}
		assertEquals("", get("/empty"));
		// StringContent encodes in the ISO-8859-1 that the mime type names, and body() maps each
		// byte back to one character, so grüß compares equal.
		assertEquals("grüß", get("/latin"));
		assertEquals("line 1\nline 2\n", get("/file"));
		final AssertionDefinition.Respond respond = m_server.registerPath("/refused").respondWith();
		// Bad settings fail at registration: status 299 is refused, and so is a missing.txt
		// resource beside the class.
		assertThrows(IllegalArgumentException.class, () -> respond.status(299));
		assertThrows(IllegalArgumentException.class, () -> respond.file("missing.txt", getClass()));
	}

	@Test
	public void errorsAreCollected() throws IOException {
		m_server.registerPath("/never");
		m_server.registerPath("/nothing");
		final AssertionDefinition failing = m_server.registerPath("/fail");
		failing.expect().method("POST");
		failing.respondWith().content("ok");
		assertEquals(404, status("/nothing"));
		// The failed method expectation is recorded, yet the canned ok is still served.
		assertEquals("ok", get("/fail"));
		final List<Throwable> errors = m_server.getErrors();
		// Errors follow registration order: /never was never requested, /nothing had neither
		// expectation nor answer and got 404, and /fail saw GET.
		assertEquals(3, errors.size());
		assertTrue(errors.get(0).getMessage().contains("never called"));
		assertTrue(errors.get(1).getMessage().contains("no expectation or respond registered"));
		assertTrue(errors.get(2).getMessage().contains("expected method 'POST'"));
	}

	@Test
	public void eachRequestIndexChecksAndAnswersItsOwnRequest() throws IOException {
		final AssertionDefinition first = m_server.registerPath("/i", 0);
		first.expect().parameter("n", "1");
		first.respondWith().content("one");
		final AssertionDefinition second = m_server.registerPath("/i", 1);
		second.expect().parameter("n", "2");
		second.respondWith().content("two");
		// Both definitions count each request before either answers, so index 0 checks and answers
		// n=1 and index 1 handles n=2, with neither checking the other's request.
		assertEquals("one", get("/i?n=1"));
		assertEquals("two", get("/i?n=2"));
		assertEquals(Collections.emptyList(), m_server.getErrors());
	}

	private HttpURLConnection call(String method, String pathAndQuery, String contentType, String body, String ... headers)
			throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://localhost:" + m_server.getListeningPort() + pathAndQuery).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Output is enabled and the Content-Type set only when there is a body, and the body is
		// always UTF-8 whatever charset is declared.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	private void post(String pathAndQuery, String contentType, String body, String ... headers) throws IOException {
		// getResponseCode() sends the request and waits for the answer, and the status is dropped
		// because failed expectations appear only in getErrors().
		call("POST", pathAndQuery, contentType, body, headers).getResponseCode();
	}

	private int status(String pathAndQuery) throws IOException {
		return call("GET", pathAndQuery, null, null).getResponseCode();
	}

	private String get(String pathAndQuery) throws IOException {
		// getInputStream() throws an IOException for error statuses such as 404, so status() is
		// the helper for those.
		return body(call("GET", pathAndQuery, null, null).getInputStream());
	}

	/**
	 * Reads a body byte by byte as ISO-8859-1, so its bytes can be compared.
	 */
	private static String body(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		in.close();
		// ISO-8859-1 maps every byte to exactly one char, so the String is a byte-for-byte image
		// of the body.
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
