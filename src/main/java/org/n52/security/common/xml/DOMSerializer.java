/*
 * Renders a DOM document as a String through a default identity Transformer that writes into an
 * in-memory StringWriter. A failed transform surfaces as an IllegalStateException that carries the
 * cause.
 */
package org.n52.security.common.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document to a String with an identity transform.
 */
public class DOMSerializer {

	public static DOMSerializer createNew() {
		return new DOMSerializer();
	}

	public String serializeToString(Document document) {
		final StringWriter writer = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IllegalStateException("could not serialize xml: " + e.getMessage(), e);
		}
		// The writer holds the complete text only once transform has returned.
		return writer.toString();
	}
}
