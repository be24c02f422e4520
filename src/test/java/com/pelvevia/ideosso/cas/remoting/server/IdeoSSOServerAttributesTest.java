/*
 * Exercises the attribute holder of PrepareLoginRequest and the codes of IdeoSSOServerException.
 * The first test sets attributes one by one, reads the first value and all values, and then
 * replaces the whole set. The second feeds a map of mixed value types through putAttributesMap and
 * checks what getAttributesMap gives back. The third checks the two codes taken from a wrapped
 * exception's message.
 */
package com.pelvevia.ideosso.cas.remoting.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvevia.ideosso.cas.remoting.exception.IdeoSSOServerException;
import com.pelvevia.ideosso.cas.remoting.request.PrepareLoginRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IdeoSSOServerAttributesTest {

	@Test
	public void attributesAreSetAndRead() {
		PrepareLoginRequest request = new PrepareLoginRequest();
		request.setAttribute(new IdeoSSOServerAttribute("mail", new String[] {"a@x", "b@x"}));
		request.setAttribute(new IdeoSSOServerAttribute("empty", new String[0]));
		assertEquals("a@x", request.getAttributeValue("mail"));
		assertArrayEquals(new String[] {"a@x", "b@x"}, request.getAttributeValues("mail"));
		// An attribute with an empty value array gives null as its single value, the same as a
		// name that was never set.
		assertNull(request.getAttributeValue("empty"));
		assertNull(request.getAttributeValues("missing"));

		request.setAttributes(new IdeoSSOServerAttribute[] {new IdeoSSOServerAttribute("uid", "u1")});
		// setAttributes replaces the earlier attributes rather than adding to them, so mail is
		// gone.
		assertNull(request.getAttribute("mail"));
		assertEquals("u1", request.getAttributeValue("uid"));
	}

	@Test
	public void attributesMapRoundTrip() {
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("one", "1");
		in.put("several", new String[] {"a", "b"});
		in.put("collection", Arrays.asList("c", "d"));
		in.put("collectionOfOne", Arrays.asList("e"));
		in.put("none", null);
		in.put("ignored", Integer.valueOf(3));
		PrepareLoginRequest request = new PrepareLoginRequest();
		request.setAttribute(new IdeoSSOServerAttribute("kept", "k"));
		// putAttributesMap adds to the attributes already set, so kept must survive it.
		request.putAttributesMap(in);

		Map<String, Object> out = request.getAttributesMap();
		assertEquals("1", out.get("one"));
		assertArrayEquals(new String[] {"a", "b"}, (String[]) out.get("several"));
		assertArrayEquals(new String[] {"c", "d"}, (String[]) out.get("collection"));
		// A one-element collection comes back as a plain string, while longer collections and
		// arrays come back as String arrays.
		assertEquals("e", out.get("collectionOfOne"));
		assertTrue(out.containsKey("none"));
		assertNull(out.get("none"));
		assertEquals("k", out.get("kept"));
		// Six keys: one, several, collection, collectionOfOne, none and kept; the Integer value is
		// dropped, while the null value keeps its key.
		assertEquals(6, out.size());
	}

	@Test
	public void exceptionGivesLocalAndPrefixedCode() {
		IdeoSSOServerException e = new IdeoSSOServerException(new IllegalStateException("auth.failed"));
		// The local code is the wrapped exception's message, and the prefixed code puts
		// "IdeoSSOServerException." before it.
		assertEquals("auth.failed", e.getLocalCode());
		assertEquals("IdeoSSOServerException.auth.failed", e.getPrefixCode());
	}
}
