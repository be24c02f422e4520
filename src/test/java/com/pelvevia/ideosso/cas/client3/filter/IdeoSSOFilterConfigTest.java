/*
 * Tests IdeoSSOFilterConfig through a map-backed FilterConfig. They cover the defaults derived
 * from ideossoUrl, ${name} and ${name:default} property replacement and its switch, and
 * IdeoSSOFilter.init refusing a validation protocol other than the CAS default.
 */
package com.pelvevia.ideosso.cas.client3.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.Test;

public class IdeoSSOFilterConfigTest {

	/**
	 * Arguments come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException when
	 * the last name is read.
	 */
	private static IdeoSSOFilterConfig config(final String... nameValues) {
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		return new IdeoSSOFilterConfig(new FilterConfig() {
			public String getFilterName() {
				return "test";
			}
			public ServletContext getServletContext() {
				return null;
			}
			public String getInitParameter(String name) {
				return params.get(name);
			}
			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		});
	}

	@Test
	public void defaultsDerivedFromIdeossoUrl() {
		IdeoSSOFilterConfig config = config("ideossoUrl", "https://sso/ideosso/", "casServerLoginUrl", "https://other/login");
		assertEquals("https://sso/ideosso", config.getInitParameter("casServerUrlPrefix"));
		assertEquals("https://sso/ideosso/keepGrantorAlive", config.getInitParameter("keepGrantorAliveUrl"));
		assertEquals("https://sso/ideosso/logout", config.getInitParameter("casServerLogoutUrl"));
		assertEquals("https://other/login", config.getInitParameter("casServerLoginUrl"));
		assertEquals("CAS", config.getInitParameter("validationProtocol"));
	}

	@Test
	public void propertiesReplacedUnlessDisabled() {
		System.setProperty("ideosso.test.host", "sso.example");
		try {
			// Traced: the set property gives sso.example, the unset one with a default gives
			// ideosso, and the unset one without a default stays as written.
			String value = "https://${ideosso.test.host}/${ideosso.test.unset:ideosso}/${ideosso.test.unset}";
			assertEquals("https://sso.example/ideosso/${ideosso.test.unset}", config("service", value).getInitParameter("service"));
			// The derived login URL is built from the already replaced ideossoUrl.
			assertEquals("https://sso.example/ideosso/login", config("ideossoUrl", "https://${ideosso.test.host}/ideosso").getInitParameter("casServerLoginUrl"));
			// disablePropertyReplacer given as TRUE leaves the value exactly as written.
			assertEquals(value, config("service", value, "disablePropertyReplacer", "TRUE").getInitParameter("service"));
		} finally {
			System.clearProperty("ideosso.test.host");
		}
	}

	@Test
	public void otherValidationProtocolStopsInit() {
		try {
			// The ServletException message must name the refused protocol.
			new IdeoSSOFilter().init(config("ideossoUrl", "https://sso/ideosso", "validationProtocol", "OAUTH"));
			fail("OAUTH accepted");
		} catch (ServletException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("OAUTH"));
		}
	}
}
