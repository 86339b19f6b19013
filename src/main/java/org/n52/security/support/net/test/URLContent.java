package org.n52.security.support.net.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

/**
 * The resource at a URL as body, opened anew for each answer.
 */
public class URLContent implements AssertionDefinition.Content {

	private final URL m_url;

	public URLContent(URL url) {
		m_url = url;
	}

	public InputStream asStream(String mimeType) {
		try {
			// A new stream each call, so the same definition can answer more than once.
			return m_url.openStream();
		} catch (IOException e) {
			// Thrown while the answer is built, not when the file is registered.
			throw new UncheckedIOException(e);
		}
	}
}
