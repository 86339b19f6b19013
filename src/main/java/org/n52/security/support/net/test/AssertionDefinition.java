package org.n52.security.support.net.test;

import java.io.InputStream;
import java.util.Collection;

/**
 * One registered path of the NanoHTTPD test server: what a request to it must look like and what
 * the server answers.
 */
public interface AssertionDefinition {

	Expect expect();

	Respond respondWith();

	/**
	 * Expectations on a request; each failed one is collected as an error, not thrown.
	 */
	interface Expect {

		/**
		 * nameAndValues alternates names and values, e.g. "a", "1", "b", "2".
		 */
		Expect parameters(String ... nameAndValues);

		/**
		 * Several values expect a repeated parameter: "m", "1", "2" is met by m=1&m=2.
		 */
		Expect parameter(String name, String ... values);

		/**
		 * A parameter fails only with one of the listed values; the same name with another value
		 * passes.
		 */
		Expect notParameters(String ... nameAndValues);

		Expect notParameter(String name, String ... values);

		/**
		 * A bare name such as "?x" already counts as a parameter.
		 */
		Expect noParameters();

		Expect notHeaders(String ... nameAndValues);

		Expect notHeader(String name, String ... values);

		Expect method(String name);

		Expect headers(String ... nameAndValues);

		Expect header(String name, String ... values);

		Expect contentType(String type);

		Expect contentEquals(String content);

		Expect contentEqualsFile(String classPathLocation);

		/**
		 * The location is resolved against the class, relative to its package unless it starts
		 * with '/'.
		 */
		Expect contentEqualsFile(String classPathLocation, Class<?> aTestClass);

		Expect contentEqualsFile(String classPathLocation, ClassLoader classloader);

		Expect that(Validator validator);
	}

	/**
	 * The canned answer.
	 */
	interface Respond {

		Respond status(int code);

		Respond contentType(String type);

		Respond headers(String ... nameAndValues);

		Respond header(String name, String ... values);

		Respond noContent();

		Respond content(String content);

		Respond content(Content content);

		Respond file(String classPathLocation);

		Respond file(String classPathLocation, ClassLoader classloader);

		Respond file(String classPathLocation, Class<?> aTestClass);
	}

	/**
	 * Checks a request by hand; a thrown AssertionError is collected.
	 */
	interface Validator {

		void verify(String method, KeyValueMap header, KeyValueMap params);
	}

	interface KeyValueMap {

		/**
		 * Object because a single parameter is held as a String, a repeated one as a List, and
		 * "body_raw" as a byte array.
		 */
		Object get(String key);

		String getAsString(String key);

		Collection<String> getKeys();
	}

	/**
	 * The body of an answer.
	 */
	interface Content {

		/**
		 * The mime type lets a body choose its charset; a URL body ignores it.
		 */
		InputStream asStream(String mimeType);
	}
}
