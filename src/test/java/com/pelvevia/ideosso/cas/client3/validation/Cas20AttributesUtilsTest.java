/*
 * Checks that Cas20AttributesUtils.extractCustomAttributes turns a CAS 2.0 success response into a
 * map: a single element gives a string, repeated elements give a list in document order, and a
 * response without cas:attributes gives an empty map.
 */
package com.pelvevia.ideosso.cas.client3.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class Cas20AttributesUtilsTest {

	private static final String START = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>"
			+ "<cas:authenticationSuccess><cas:user>jdupont</cas:user>";

	private static final String END = "</cas:authenticationSuccess></cas:serviceResponse>";

	@Test
	public void singleAndRepeatedAttributes() {
		Map attributes = Cas20AttributesUtils.extractCustomAttributes(START + "<cas:attributes>"
				+ "<cas:firstname>Jean</cas:firstname><cas:mail>a@x</cas:mail>\n<cas:mail>b@x</cas:mail><cas:mail>c@x</cas:mail>"
				+ "</cas:attributes>" + END);
		assertEquals("Jean", attributes.get("firstname"));
		assertEquals(Arrays.asList("a@x", "b@x", "c@x"), attributes.get("mail"));
		// Only two keys, so neither the cas:user element outside cas:attributes nor the newline
		// between the mail elements adds an entry.
		assertEquals(2, attributes.size());
	}

	@Test
	public void noAttributesGivesEmptyMap() {
		assertTrue(Cas20AttributesUtils.extractCustomAttributes(START + END).isEmpty());
	}
}
