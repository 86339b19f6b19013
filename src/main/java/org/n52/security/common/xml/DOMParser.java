/*
 * Turns an XML input source into a namespace-aware DOM document. It builds a fresh factory for
 * each call and rethrows any parser or configuration failure as an IllegalArgumentException.
 */
package org.n52.security.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A namespace-aware JAXP parser.
 */
public class DOMParser {

	public static DOMParser createNew() {
		return new DOMParser();
	}

	public Document parse(InputSource source) {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			throw new IllegalArgumentException("could not parse xml: " + e.getMessage(), e);
		}
	}
}
