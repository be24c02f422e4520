/*
 * Applies the same bypass to the parent CAS validation filter: a session flagged with the error
 * attribute skips validation and continues down the chain, while every other request is validated
 * by the parent.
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

/**
 * CAS validation filter. When validation fails, the error is logged and
 * thrown on to the container; the request does not go on.
 * 
 */
public class CASValidateFilter extends edu.yale.its.tp.cas.client.filter.CASValidateFilter {

	private static final String CASVALIDATE_FILTER_ERROR = "com.pelvevia.ideosso.cas.client.filter.casValidate.error";

	private static Log log = LogFactory
					.getLog(CASValidateFilter.class.getName());

	public CASValidateFilter() {
		super();
	}

	public void doFilter(ServletRequest request, ServletResponse response,
					FilterChain fc) throws ServletException, IOException {

		HttpSession session = ((HttpServletRequest) request)
						.getSession(false);

		// Only the String "true" matches here, so a missing attribute or a Boolean value still
		// runs validation.
		if (session != null && "true".equals(session.getAttribute(CASValidateFilter.CASVALIDATE_FILTER_ERROR))) {
			fc.doFilter(request, response);
		} else {
			try {
				super.doFilter(request, response, fc);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// The same exception is rethrown after its stack trace is logged, so the container
				// still handles the failure and the chain does not continue.
				throw e;
			}
		}
	}
}
