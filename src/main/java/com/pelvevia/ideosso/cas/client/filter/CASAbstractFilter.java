package com.pelvevia.ideosso.cas.client.filter;

import edu.yale.its.tp.cas.client.Util;

import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Parent of the filters that call a CAS service with a proxy ticket. It reads
 * the service settings of casclient's CASFilter and builds the service the
 * same way.
 * </p>
 * 
 */
public abstract class CASAbstractFilter implements Filter {

	/** URL of the service, as given to the CAS server. */
	private String serviceUrl;

	/** Server name used to build the service from the request. */
	private String serverName;

	/**
	 * Reads the service settings, then the filter's own ones.
	 */
	public void init(FilterConfig config) throws ServletException {
		serviceUrl = config
						.getInitParameter(edu.yale.its.tp.cas.client.filter.CASFilter.SERVICE_INIT_PARAM);
		serverName = config
						.getInitParameter(edu.yale.its.tp.cas.client.filter.CASFilter.SERVERNAME_INIT_PARAM);
		initInternal(config);
	}

	/**
	 * Reads the filter's own init parameters.
	 * 
	 * @param config
	 *            the filter configuration.
	 * @throws ServletException
	 *             if a parameter is missing or wrong.
	 */
	protected abstract void initInternal(FilterConfig config)
					throws ServletException;

	/**
	 * Checks that a CAS URL is set and can be fetched: SecureURL only
	 * fetches https URLs.
	 * 
	 * @param url
	 *            the URL to check.
	 * @throws ServletException
	 *             if the URL is missing or not https.
	 */
	protected void checkSecureUrl(String url) throws ServletException {
		if (url == null || !url.startsWith("https://")) {
			throw new ServletException(getClass().getName()
							+ " needs an https:// CAS URL, not [" + url + "]");
		}
	}

	/**
	 * Builds the URL-encoded service of the request.
	 * 
	 * @param request
	 *            the request.
	 * @return the encoded service.
	 * @throws ServletException
	 *             if neither serviceUrl nor serverName is set.
	 */
	protected String getService(HttpServletRequest request)
					throws ServletException {
		if (serviceUrl != null) {
			return URLEncoder.encode(serviceUrl);
		}
		if (serverName == null) {
			throw new ServletException("need one of the following configuration parameters: "
							+ edu.yale.its.tp.cas.client.filter.CASFilter.SERVICE_INIT_PARAM
							+ " or "
							+ edu.yale.its.tp.cas.client.filter.CASFilter.SERVERNAME_INIT_PARAM);
		}
		return Util.getService(request, serverName);
	}

	/**
	 * Nothing to release.
	 */
	public void destroy() {
	}
}
