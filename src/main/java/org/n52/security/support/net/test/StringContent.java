package org.n52.security.support.net.test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A string as body, in the charset that the mime type names, UTF-8 when it names none.
 */
public class StringContent implements AssertionDefinition.Content {

	private final String m_content;

	public StringContent(String content) {
		m_content = content;
	}

	public InputStream asStream(String mimeType) {
		// Under "text/plain;charset=ISO-8859-1", "grüß" becomes one byte per character.
		return new ByteArrayInputStream(m_content.getBytes(Charset.forName(NanoHTTPD.getEncoding(mimeType))));
	}
}
