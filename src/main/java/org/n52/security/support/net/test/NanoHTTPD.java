package org.n52.security.support.net.test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The HTTP test server: paths are registered with what a request to them must look like and what
 * is answered, and the failures are collected for the test to read through getErrors().
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	/**
	 * Registration order decides which definition answers a request and the order of getErrors().
	 */
	private final List<NanoHTTPDAssertionDefinition> m_definitions = new ArrayList<NanoHTTPDAssertionDefinition>();

	/**
	 * @param port the port to listen on, 0 for a free one (see getListeningPort())
	 */
	public NanoHTTPD(int port) {
		super(port);
	}

	/**
	 * @param requestIndex the zero-based index of the request to this path that the definition is for, -1 for every request
	 */
	public synchronized AssertionDefinition registerPath(String path, int requestIndex) {
		final NanoHTTPDAssertionDefinition definition = new NanoHTTPDAssertionDefinition(path, requestIndex);
		m_definitions.add(definition);
		return definition;
	}

	public AssertionDefinition registerPath(String path) {
		return registerPath(path, -1);
	}

	/**
	 * @return the errors of every registered path, in the order of registration
	 */
	public synchronized List<Throwable> getErrors() {
		final List<Throwable> errors = new ArrayList<Throwable>();
		for (NanoHTTPDAssertionDefinition definition : m_definitions) {
			errors.addAll(definition.getErrors());
		}
		return errors;
	}

	/**
	 * Gathers the request: params hold the query-string and form-posted parameters (a String, or
	 * the List of the values of a repeated one) and a body under "body_raw" and "body_content".
	 */
	@Override
	public Response serve(IHTTPSession session) {
		final Map<String, String> headers = session.getHeaders();
		// Copied because form-posted parameters are merged in below.
		final Map<String, List<String>> values = new HashMap<String, List<String>>(session.getParameters());
		final Properties params = new Properties();
		final String length = headers.get("content-length");
		// Without a Content-Length nothing is read and the body counts as empty.
		final byte[] body = new byte[length != null ? Integer.parseInt(length) : 0];
		try {
			// readFully waits for exactly that many bytes; a stream that ends earlier throws.
			new DataInputStream(session.getInputStream()).readFully(body);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (body.length > 0) {
			final String contentType = headers.get("content-type");
			// With no charset in the content type the body is decoded as UTF-8.
			final String text = new String(body, Charset.forName(getEncoding(contentType)));
			params.put("body_raw", body);
			params.put("body_content", text);
			// Only form-urlencoded bodies add parameters; any other body is only kept raw and as
			// text.
			if ("application/x-www-form-urlencoded".equalsIgnoreCase(new ContentType(contentType).getContentType())) {
				for (Map.Entry<String, List<String>> entry : decodeParameters(text).entrySet()) {
					final List<String> list = new ArrayList<String>(entry.getValue());
					if (values.containsKey(entry.getKey())) {
						// Query-string values come first: "/f?q=x" with body "q=y" gives q = [x,
						// y].
						list.addAll(0, values.get(entry.getKey()));
					}
					values.put(entry.getKey(), list);
				}
			}
		}
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			// One value is stored as a String, several as a List.
			params.put(entry.getKey(), entry.getValue().size() == 1 ? entry.getValue().get(0) : entry.getValue());
		}
		final Properties header = new Properties();
		header.putAll(headers);
		return serve(session.getUri(), session.getMethod().name(), header, params, new Properties());
	}

	/**
	 * Verifies the request against every definition whose path matches uri, then answers with the
	 * first that can respond.
	 */
	public synchronized Response serve(String uri, String method, Properties header, Properties params, Properties files) {
		final List<NanoHTTPDAssertionDefinition> matching = new ArrayList<NanoHTTPDAssertionDefinition>();
		boolean verified = false;
		// every definition counts the request before any is asked whether it can respond
		for (NanoHTTPDAssertionDefinition definition : m_definitions) {
			if (definition.matches(uri)) {
				matching.add(definition);
				// '|=' does not short-circuit, so every matching definition still counts and
				// checks the request after one has passed.
				verified |= definition.verifyExpectations(uri, method, header, params, files);
			}
		}
		for (NanoHTTPDAssertionDefinition definition : matching) {
			// The first matching definition in registration order that can respond answers.
			if (definition.canRespond()) {
				return definition.createResponse(uri, method, header, params, files);
			}
		}
		// Expectations without a response answer 200 with an empty body.
		if (verified) {
			return new Response("200 OK", MIME_PLAINTEXT, null);
		}
		// Nothing took the request: each matching definition records an error. If none matches,
		// the 404 records nothing.
		for (NanoHTTPDAssertionDefinition definition : matching) {
			definition.registerIllegalPathError();
		}
		return new Response("404 Not Found", MIME_PLAINTEXT, null);
	}

	/**
	 * @return the charset that a content type names, UTF-8 when it names none
	 */
	static String getEncoding(String contentType) {
		return new ContentType(contentType).tryUTF8().getEncoding();
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		/**
		 * @param status a status line such as "404 Not Found"
		 * @param data the body, <code>null</code> for none
		 */
		public Response(final String status, String mimeType, InputStream data) {
			super(new IStatus() {

				public String getDescription() {
					return status;
				}

				public int getRequestStatus() {
					// The status must begin with the code and a space: "404 Not Found" gives 404.
					return Integer.parseInt(status.substring(0, status.indexOf(' ')));
				}
			}, mimeType, data, -1);
		}

		/**
		 * Adds each header once, several values joined with ", ".
		 */
		public void addHeader(Map<String, String[]> headers) {
			for (Map.Entry<String, String[]> entry : headers.entrySet()) {
				// Values "a", "b" are sent as the one header "a, b".
				addHeader(entry.getKey(), String.join(", ", entry.getValue()));
			}
		}
	}
}
