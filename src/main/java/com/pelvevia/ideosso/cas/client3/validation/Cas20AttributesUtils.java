package com.pelvevia.ideosso.cas.client3.validation;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the custom attributes of a CAS 2.0 validation response, shared by
 * both validators with attributes.
 */
public final class Cas20AttributesUtils {

	private Cas20AttributesUtils() {
	}

	/**
	 * Each child element of <code>&lt;cas:attributes&gt;</code> gives an
	 * attribute named without its prefix: its text, or the List of the texts
	 * when the name occurs more than once.
	 * 
	 * @param xml
	 *            the validation response.
	 * @return the attributes, empty without <code>&lt;cas:attributes&gt;</code>.
	 */
	public static Map extractCustomAttributes(final String xml) {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Document document;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (final Exception e) {
			throw new IllegalArgumentException("Unable to parse the CAS response", e);
		}
		final NodeList attributesNodes = document.getElementsByTagName("cas:attributes");
		if (attributesNodes.getLength() == 0) {
			return attributes;
		}
		final NodeList children = attributesNodes.item(0).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			final String name = child.getNodeName().substring(child.getNodeName().indexOf(':') + 1);
			final String value = child.getTextContent();
			final Object previous = attributes.get(name);
			if (previous == null) {
				attributes.put(name, value);
			} else if (previous instanceof List) {
				((List<String>) previous).add(value);
			} else {
				final List<String> values = new ArrayList<String>();
				values.add((String) previous);
				values.add(value);
				attributes.put(name, values);
			}
		}
		return attributes;
	}
}
