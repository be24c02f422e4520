/*
 * Wraps the parent CAS filter with a per-session bypass: a session whose error attribute holds
 * "true" skips CAS processing and goes straight down the chain, while every other request runs
 * through the parent filter, which logs any exception before passing it on.
 */
package com.pelvevia.ideosso.cas.client.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CASFilter extends edu.yale.its.tp.cas.client.filter.CASFilter {

	private static final String CAS_FILTER_ERROR = "com.pelvevia.ideosso.cas.client.filter.cas.error";

	private static Log log = LogFactory.getLog(CASFilter.class.getName());

	public CASFilter() {
		super();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc)
					throws ServletException, IOException {

		// getSession(false) never creates a session, so a request without one always takes the
		// parent path.
		HttpSession session = ((HttpServletRequest) request)
						.getSession(false);

		if (session != null && "true".equals(session.getAttribute(CASFilter.CAS_FILTER_ERROR))) {
			fc.doFilter(request, response);
		} else {
			try {
				super.doFilter(request, response, fc);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
		}
	}
}
