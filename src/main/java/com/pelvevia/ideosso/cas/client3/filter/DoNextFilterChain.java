/*
 * Stands in for the real chain when IdeoSSOFilter runs one inner filter: doFilter only records the
 * request and response passed on and marks that the filter let the request continue, invoking
 * nothing further.
 */
package com.pelvevia.ideosso.cas.client3.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class DoNextFilterChain implements FilterChain {

	private ServletRequest request;
	private ServletResponse response;
	/**
	 * Stays false if the filter ends the request itself, and the getters then return null.
	 */
	private boolean doNextFilter=false;

	/* (non-Javadoc)
	 * @see javax.servlet.FilterChain#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
		this.request=servletRequest;
		this.response=servletResponse;
		doNextFilter=true;
		
	}
	
	/**
	 * @return true if the filter passed the request on to this chain
	 */
	public boolean canDoNextFilter(){
		return doNextFilter;
	}

	public ServletRequest getRequest() {
		return request;
	}
	public ServletResponse getResponse() {
		return response;
	}
}
