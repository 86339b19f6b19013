/*
 * Holds, for one request path of a NanoHTTPD test server, the checks an incoming request must pass
 * and the reply to send back. Tests fill it through expect() and respondWith(): the first adds
 * Expectation objects to m_expectations, the second fills one ConfiguredResponse that is created
 * on first use. For each request, verifyExpectations advances the request counter and, only on the
 * configured request index, runs every expectation and stores failures instead of throwing.
 * canRespond reads that same counter, so it answers for the current request only after
 * verifyExpectations has run for it; getErrors reports what was collected once the test ends.
 */
package org.n52.security.support.net.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Assert;
import org.n52.security.common.util.PathWildcardMatcher;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class NanoHTTPDAssertionDefinition implements AssertionDefinition {
	
	private final PathWildcardMatcher m_path;
	/**
	 * Advanced only by verifyExpectations; isMatchingRequest compares counter minus one with
	 * m_requestIndex, so the first request counts as index 0.
	 */
	private int m_requestCounter = 0;
	/**
	 * Zero-based index of the single request this definition applies to, or -1 for every request.
	 */
	private final int m_requestIndex;
	private final String m_pathString;
	

	private final List<Expectation> m_expectations = new ArrayList<Expectation>();
	/**
	 * Failures land here instead of leaving verifyExpectations, so the test reads them later
	 * through getErrors.
	 */
	private final List<Throwable> m_errors = new ArrayList<Throwable>();
	/**
	 * Null until a respondWith() setter calls getResponse; while null, canRespond returns false.
	 */
	private ConfiguredResponse m_response;

	public NanoHTTPDAssertionDefinition(String path, int requestIndex) {
		super();
		m_requestIndex = requestIndex;
		m_pathString = path;
		m_path = new PathWildcardMatcher(path, true);
	}
	
	
	
	public int getRequestIndex() {
		return m_requestIndex;
	}
	
	public String getPath() {
		return m_pathString;
	}
	
	public boolean matches(String path) {
		return m_path.matches(path);
	}



	/**
	 * With zero requests a new one-element list reporting the missing call is returned in place of
	 * m_errors; otherwise the live list itself is returned.
	 */
	public List<Throwable> getErrors() {
		if (m_requestCounter == 0) {
			return Collections.<Throwable>singletonList(new AssertionError(
					"path <" + getPath() + "> was registered but never called!"));
		}
		return m_errors;
	}
	
	/**
	 * @return <code>true</code> if a response is configured and the current request matches the configured request index.
	 */
	public boolean canRespond() {
		return m_response != null && isMatchingRequest();
	}
	


	/**
	 * Returns true only when this request is the indexed one and at least one expectation exists,
	 * so a definition with no expectations always returns false. Example with index 1: the first
	 * call makes the counter 1, giving index 0, so nothing runs; the second call gives index 1 and
	 * every expectation runs. uri and files are not consulted.
	 */
	public boolean verifyExpectations(String uri, String method,
			Properties header, Properties params, Properties files) {
		m_requestCounter++;
		if (isMatchingRequest() && !m_expectations.isEmpty()) {
			for (Expectation expectation : m_expectations) {
				try {
					// Catching every Throwable lets the remaining expectations still run after one
					// fails, so all failures of the request are recorded.
					expectation.verify(method, header, params);
				} catch (Throwable e) {
					m_errors.add(e);
				}
			}
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * @return <code>true</code> if the request counter matches the configured request index (or any request if the index is -1).
	 */
	private boolean isMatchingRequest() {
		// The counter has already been incremented for the current request, so subtracting one
		// gives its zero-based position.
		final int requestIndex = m_requestCounter-1;
		return (requestIndex == m_requestIndex) || (m_requestIndex == -1);
	}
	
	

	/**
	 * Relies on canRespond having returned true, which guarantees m_response is set; each call
	 * builds a fresh response from the current settings.
	 */
	public NanoHTTPD.Response createResponse(String uri, String method,
			Properties header, Properties params, Properties files) {
		return m_response.build();
	}

	/**
	 * register an error that the path was called but nothing is configured for it
	 */
	public void registerIllegalPathError() {
		m_errors.add(new AssertionError(
				"path <" + getPath() + "> was called but no expectation or respond registered!"));
	}
	
	/**
	 * Lazy creation makes every setter of respondWith() write into the same instance.
	 */
	private ConfiguredResponse getResponse() {
		if (m_response == null) {
			m_response = new ConfiguredResponse();
		}
		return m_response;
	}


	// Implementation of the AssertionDefinition interface
	//==================================================================================================================
	
	public Expect expect() {
		// Each method appends to the shared m_expectations list and returns the same builder, so
		// calls can be chained in any order.
		return new Expect() {
			
			// The index advances twice per pass, so ("a","1","b","2") becomes parameter("a","1")
			// and parameter("b","2"); an odd count throws ArrayIndexOutOfBoundsException on the
			// last name.
			public Expect parameters(String ... nameAndValues) {
				for (int i = 0; i < nameAndValues.length; i++) {
					parameter(nameAndValues[i], nameAndValues[++i]);
				}
				return this;
			}
			
			// All values must match the request's values exactly, in order and count, through
			// hasPropertyValues; the name is case-sensitive.
			public Expect parameter(String name, String ... values) {
				m_expectations.add(new ParameterExpectation(name, values));
				return this;
			}
			
			public Expect notParameters(String ... nameAndValues) {
				for (int i = 0; i < nameAndValues.length; i++) {
					notParameter(nameAndValues[i], nameAndValues[++i]);
				}
				return this;
			}
			
			// Fails when the parameter holds any one of the given values, through
			// hasOneOfPropertyValues.
			public Expect notParameter(String name, String ... values) {
				m_expectations.add(new NotParameterExpectation(name, values));
				return this;
			}
			
			public Expect noParameters() {
				m_expectations.add(new NoParametersExpectation());
				return this;
			}
			
			public Expect notHeaders(String ... nameAndValues) {
				for (int i = 0; i < nameAndValues.length; i++) {
					notHeader(nameAndValues[i], nameAndValues[++i]);
				}
				return this;
			}
			
			public Expect notHeader(String name, String ... values) {
				m_expectations.add(new NotHeaderExpectation(name, values));
				return this;
			}
			
			// The name is upper-cased when stored, and the request method is compared as received.
			public Expect method(String name) {
				m_expectations.add(new MethodExpectation(name));
				return this;
			}
			
			public Expect headers(String ... nameAndValues) {
				for (int i = 0; i < nameAndValues.length; i++) {
					header(nameAndValues[i], nameAndValues[++i]);
				}
				return this;
			}
			
			public Expect header(String name, String ... values) {
				m_expectations.add(new HeaderExpectation(name, values));
				return this;
			}
			
			// Header names match ignoring case, but the value must equal the type exactly.
			public Expect contentType(String type) {
				return header("content-type", type);
			}
			
			// Checks the request's "body_content" entry as one exact string value.
			public Expect contentEquals(String content) {
				m_expectations.add(new StringContentExpectation(content));
				return this;
			}
			
			// The context class loader takes the location from the class-path root, without a
			// leading "/".
			public Expect contentEqualsFile(String classPathLocation) {
				return contentEqualsFile(classPathLocation, Thread.currentThread().getContextClassLoader());
			}
			
			public Expect contentEqualsFile(String classPathLocation, Class<?> aTestClass) {
				// A relative location is resolved against the test class's package: "req.xml" for
				// a class in org.example becomes "org/example/req.xml". A location starting with
				// "/" is from the root of the class path and loses the "/".
				if (!classPathLocation.startsWith("/")) {
					final String pack = aTestClass.getPackage().getName().replace(".", "/");
					classPathLocation = pack + "/" + classPathLocation;
				} else {
					classPathLocation = classPathLocation.substring(1);
				}
				return contentEqualsFile(classPathLocation, aTestClass.getClassLoader());
			}
			
			// The resource is only looked up when verify runs, so a missing file shows up as a
			// collected error, not at registration.
			public Expect contentEqualsFile(String classPathLocation, ClassLoader classloader) {
				m_expectations.add(new FileExpectation(classPathLocation, classloader));
				return this;
			}

			public Expect that(Validator validator) {
				m_expectations.add(new ValidatorExpectation(validator));
				return this;
			}
		};
	}
	
	/**
	 * Every setter writes into the one ConfiguredResponse: a later status replaces the earlier
	 * one, and a header with the same name, ignoring case, replaces the earlier values.
	 */
	public Respond respondWith() {
		return new Respond() {
			
			// Codes that toStatusLine does not list throw IllegalArgumentException right here,
			// during setup.
			public Respond status(int code) {
				getResponse().setStatus(code);
				return this;
			}

			// Stored as an ordinary header; build later takes its first value as the mime type.
			public Respond contentType(String type) {
				header("Content-Type", type);
				return this; 
			}

			public Respond headers(String ... nameAndValues) {
				for (int i = 0; i < nameAndValues.length; i++) {
					header(nameAndValues[i], nameAndValues[++i]);
				}
				return this;
			}

			public Respond header(String name, String ... values) {
				getResponse().addHeader(name, values);
				return this;
			}

			// Sends an empty string body instead of leaving the content null, which would give
			// NanoHTTPD a null stream.
			public Respond noContent() {
				return content("");
			}
			
			public Respond content(String content) {
				return content(new StringContent(content));
			}

			public Respond content(Content content) {
				getResponse().setContent(content);
				return this;
			}

			public Respond file(String classPathLocation) {
				return file(classPathLocation, Thread.currentThread().getContextClassLoader());
			}
			
			// Unlike contentEqualsFile, the resource must exist now, or setup throws
			// IllegalArgumentException.
			public Respond file(String classPathLocation, ClassLoader classloader) {
				final URL url = classloader.getResource(classPathLocation);
				if (url == null) {
					throw new IllegalArgumentException(
							"file at classpath location <"+classPathLocation+"> not found!");
				}
				getResponse().setContent(new URLContent(url));
				return this;
			}

			// Resolves the location against the test class's package exactly as contentEqualsFile
			// does.
			public Respond file(String classPathLocation, Class<?> aTestClass) {
				if (!classPathLocation.startsWith("/")) {
					final String pack = aTestClass.getPackage().getName().replace(".", "/");
					classPathLocation = pack + "/" + classPathLocation;
				} else {
					classPathLocation = classPathLocation.substring(1);
				}
				return file(classPathLocation, aTestClass.getClassLoader());
			}
		};
	}
	
	/**
	 * Subclasses report a failed check by throwing from verify, normally an AssertionError from
	 * the JUnit Assert calls.
	 */
	private static abstract class Expectation {
		
		public abstract void verify(String method, Properties header, Properties params);
		
		protected String getPropertyNameIgnoreCase(Properties props, String name) {
			// Returns the first key equal to name ignoring case, or name itself if there is none,
			// where an absent property has no values. Keys must be Strings or the cast fails.
			for (Object key : props.keySet()) {
				if (((String)key).equalsIgnoreCase(name)) {
					return (String)key;
				}
			}
			return name;
		}
		
		/**
		 * A single String value is wrapped in a one-element list, then compared with List.equals,
		 * so order and count matter. Expected {"a"} matches "a" but not a list ["a","b"]; an
		 * absent property never matches.
		 */
		protected boolean hasPropertyValues(String name, String[] expectedValues, Properties props) {
			Object values = props.get(name);
			if (values instanceof String) {
				values = Collections.singletonList(values);
			}
			return Arrays.asList(expectedValues).equals(values);
		}
		
		/**
		 * An absent property counts as no values, so the result is false; an empty expectedValues
		 * array also gives false. The stored value must be null, a String or a Collection for the
		 * cast to work.
		 */
		protected boolean hasOneOfPropertyValues(String name, String[] expectedValues, Properties props) {
			Object values = props.get(name);
			if (values == null) {
				values = Collections.emptyList();
			}
			if (values instanceof String) {
				values = Collections.singletonList(values);
			}
			for (String expectedValue : expectedValues) {
				if (((Collection)values).contains(expectedValue)) {
					return true;
				}
			}
			return false;
		}
	 
	}
	
	/**
	 * The parameter name is looked up case-sensitively, unlike header names.
	 */
	private static class ParameterExpectation extends Expectation {
		
		private String m_name;
		private String[] m_values;

		public ParameterExpectation(String name, String[] values) {
			super();
			m_name = name;
			m_values = values;
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			Assert.assertTrue(
					"expect parameter '" + m_name + "' " +
					"with values '" + Arrays.toString(m_values) + "' but found '"+params.get(m_name)+"'",
					hasPropertyValues(m_name, m_values, params));
		}
	}
	
	private static class NotParameterExpectation extends Expectation {
		
		private String m_name;
		private String[] m_values;

		public NotParameterExpectation(String name, String[] values) {
			super();
			m_name = name;
			m_values = values;
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			Assert.assertFalse(
					"found not expected parameter '" + m_name + "' " +
					"with values '" + Arrays.toString(m_values) + "' " +
					"found value '" + params.get(m_name) + "'", 
					hasOneOfPropertyValues(m_name, m_values, params));
		}
	}
	
	private static class NoParametersExpectation extends Expectation {
		public NoParametersExpectation() {
			super();
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			// Any entry at all in params fails this check.
			Assert.assertTrue(
					"expected no parameters but found: '" + params + "'", 
					params.isEmpty());
		}
	}
	
	private static class HeaderExpectation extends Expectation {
		private String m_name;
		private String[] m_values;

		public HeaderExpectation(String name, String[] values) {
			super();
			m_name = name;
			m_values = values;
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			// The header key is resolved ignoring case first, and the message shows the resolved
			// key and its value.
			final String name = getPropertyNameIgnoreCase(header, m_name);
			Assert.assertTrue(
					"expect header '" + m_name + "' " 
					+ "with values '" + Arrays.toString(m_values) + "' but found '" + name + "' : '" + header.get(name) + "'",
					hasPropertyValues(name, m_values, header));
		}
	}

	private static class NotHeaderExpectation extends Expectation {
		private String m_name;
		private String[] m_values;

		public NotHeaderExpectation(String name, String[] values) {
			super();
			m_name = name;
			m_values = values;
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			final String name = getPropertyNameIgnoreCase(header, m_name);
			Assert.assertFalse(
					"found not expected header '" + m_name + "' " 
					+ "with values '" + Arrays.toString(m_values) + "' but found '" + name + "' : '" + header.get(name) + "'",
					hasOneOfPropertyValues(name, m_values, header));
		}
	}
	
	private static class MethodExpectation extends Expectation {
		private String m_method;

		public MethodExpectation(String method) {
			super();
			// Upper-casing means method("get") matches only a request method received as "GET".
			this.m_method = method.toUpperCase();
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			Assert.assertEquals("expected method '"+m_method+"' but found '"+method+"'", m_method, method);
		}
	}
	
	/**
	 * Reuses the parameter check on the "body_content" key with a single expected value.
	 */
	public static class StringContentExpectation extends ParameterExpectation {
		
		public StringContentExpectation(String content) {
			super("body_content", new String[]{content});
		}
	}
	
	public static class FileExpectation extends Expectation {
		
		private String m_fileLocation;
		private ClassLoader m_classloader;

		public FileExpectation(String fileLocation, ClassLoader classloader) {
			super();
			m_fileLocation = fileLocation;
			m_classloader = classloader;
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			// body_raw gives the bytes to compare; the text form is used only in failure messages.
			final byte[] body = (byte[])params.get("body_raw");
			final String txtBody = (String)params.get("body_content");
			final InputStream in = m_classloader.getResourceAsStream(m_fileLocation);
			if (in == null) {
				// Assert.fail throws, so a null stream never reaches the comparisons below.
				Assert.fail("content body compare file '" + m_fileLocation + "' could not be found!");
			}
			// XML files are compared by their parsed and re-serialized form instead of raw bytes.
			if (m_fileLocation.endsWith(".xml")) {
				compareXml(body, in, txtBody);
			} else {
				compare(body, in, txtBody);
			}
			
			
		}

		/**
		 * Both sides go through the same parser and serializer before the string comparison.
		 */
		private void compareXml(byte[] body, InputStream in, String txtBody) {
			final Document requestContent = toDom(new ByteArrayInputStream(body));
			final Document expectedContent = toDom(in);
			final String requestString = DOMSerializer.createNew().serializeToString(requestContent);
			final String expectedString = DOMSerializer.createNew().serializeToString(expectedContent);
			Assert.assertEquals("expected that xml content is equal to file '" + m_fileLocation + "' but they differ!", 
					expectedString, requestString);
		}

		private Document toDom(InputStream in) {
			return DOMParser.createNew().parse(new InputSource(in));
		}

		/**
		 * Compares byte by byte and tracks row and column for the message. For file "ab\nc", 'a'
		 * is at row 0 col 0, while after the newline the column is reset and then incremented, so
		 * 'c' is reported at row 1 col 1.
		 */
		private void compare(byte[] body, InputStream in, String txtBody) {
			int col = 0;
			int row = 0;
			try {
				int count = 0;
				int b = 0;
				// A byte is read before the length check, so when the body runs out first, b still
				// holds a file byte and the size check below fails. With equal lengths the next
				// read returns -1 and both checks pass.
				while ((b = in.read()) > -1 && count < body.length) {
					final byte sendedByte = body[count];
					Assert.assertEquals(
							"expected that content is equal to file '" + m_fileLocation + "' " 
							+ "but bytes at col:" + col + " and row:" + row + " differ! " 
							+ "Text request content is: \n"+txtBody+"\n",(byte) b, sendedByte);
					if (((byte) b) == (byte) '\n') {
						row++;
						col = 0;
					}
					count++;
					col++;
				}
				// Reached with a byte still in hand only when the body ended before the file.
				if (b != -1) {
					Assert.fail("expected that content is equal to file '" + m_fileLocation + "' "
							+ "but file size is bigger as content length. Conent length is: " + body.length);
				}
				// The file ended first, so count is the file length.
				if (count < body.length) {
					Assert.fail("expected that content is equal to file '" + m_fileLocation + "' "
							+ "but content length size is bigger as file size. "
							+ "Conent length is: " + body.length 
							+ " file length is: " + count);
				}
			} catch (IOException e) {
				Assert.fail("expected that content is equal to file '" + m_fileLocation + "' "
						+ "but there was an error in reading the file! " + e);
			} finally {
				// The stream is closed whatever happens above, and a failure while closing is
				// ignored.
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	private static class ValidatorExpectation extends Expectation {
		private Validator validator;

		public ValidatorExpectation(Validator validator) {
			super();
			// A null validator is rejected during setup instead of failing on every request.
			if (validator == null) {
				throw new IllegalArgumentException("<validator> must not null!");
			}
			this.validator = validator;
		}

		@Override
		public void verify(String method, Properties header, Properties params) {
			// Headers and params are passed as KeyValueMap views over the same Properties objects.
			validator.verify(method, new PropertiesKeyValueMap(header), new PropertiesKeyValueMap(params));
		}
		
	}
	
	private static class ConfiguredResponse {
		
		/**
		 * Stays as the default when status is never set.
		 */
		private String m_status = "200 OK";
		/**
		 * The case-insensitive order makes "Content-Type" and "content-type" one key, so
		 * contentType() and getMimeType agree whatever the spelling.
		 */
		private Map<String, String[]> m_headers = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
		private Content m_content = null;

		public ConfiguredResponse() {
			super();
		}

		public void addHeader(String name, String[] values) {
			m_headers.put(name, values);
		}
		
		public void setContent(Content provider) {
			this.m_content = provider;
		}

		public void setStatus(int code) {
			this.m_status = toStatusLine(code);
		}

		public NanoHTTPD.Response build() {
			String mimeType = getMimeType();
			final NanoHTTPD.Response response = new NanoHTTPD.Response(m_status, mimeType, createContentStream(mimeType));
			// The content type goes to NanoHTTPD only as the mime type, not again among the headers.
			final Map<String, String[]> headers = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
			headers.putAll(m_headers);
			// The removal matches any capitalization because this copy also ignores case.
			headers.remove("content-type");
			response.addHeader(headers);
			return response;
		}

		private String getMimeType() {
			// Only the first value is used.
			final String[] mime = m_headers.get("content-type");
			// Used when no content-type header was configured or its value array is empty.
			String mimeType = "text/plain;charset=UTF-8";
			if (mime != null && mime.length > 0) {
				mimeType = mime[0];
			}
			return mimeType;
		}

		private InputStream createContentStream(String mimeType) {
			// Without content, NanoHTTPD receives a null stream.
			return m_content != null ? m_content.asStream(mimeType) : null;
		}

		/**
		 * Only the listed codes are known; any other throws, so a status can be set only from
		 * these eleven.
		 */
		private String toStatusLine(int code) {
			switch (code) {
			case 200:
				return "200 OK";
			case 206:
				return "206 Partial Content";
			case 301:
				return "301 Moved Permanently";
			case 302:
				return "302 Moved Temporarily";
			case 303:
				return "303 See Other";
			case 400:
				return "400 Bad Request";
			case 403:
				return "403 Forbidden";
			case 404:
				return "404 Not Found";
			case 416:
				return "416 Requested Range Not Satisfiable";
			case 500:
				return "500 Internal Server Error";
			case 501:
				return "501 Not Implemented";
			}
			throw new IllegalArgumentException("code <"+code+"> currently not supported by test server!");
		}
		
		
	}
	
	/**
	 * Adapts Properties to KeyValueMap: getAsString gives null for values that are not Strings,
	 * and getKeys lists only entries whose key and value are both Strings.
	 */
	private static class PropertiesKeyValueMap implements KeyValueMap {
		
		private Properties props;// type String

		public PropertiesKeyValueMap(Properties props) {
			this.props = props;
		}

		public Object get(String key) {
			return props.get(key);
		}

		public String getAsString(String key) {
			return props.getProperty(key);
		}

		public Collection<String> getKeys() {
			return props.stringPropertyNames();
		}
		
	}

	
	
}
