package com.pelvevia.ideosso.cas.remoting.request;

import java.util.Date;

/**
 * Adds previous connection criteria to the service ticket fields; they are the same pair
 * FindPreviousConnectionsRequest carries. Keep the two in step if either changes.
 */
public class ValidateServiceTicketRequest extends IdeoSSOServerRequest {

	private String service;
	
	private String serviceTicket;
	
	private String proxyGrantingTicketUrl;	
	
	/**
	 * Date from which previous connections should be fetched.
	 */
	private Date previousConnectionsFrom;
	
	/**
	 * Limit of the result.
	 */
	private Integer previousConnectionsLimit;	
	
	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * @return the serviceTicket
	 */
	public String getServiceTicket() {
		return serviceTicket;
	}

	/**
	 * @param serviceTicket the serviceTicket to set
	 */
	public void setServiceTicket(String serviceTicket) {
		this.serviceTicket = serviceTicket;
	}

	/**
	 * @return the proxyGrantingTicketUrl
	 */
	public String getProxyGrantingTicketUrl() {
		return proxyGrantingTicketUrl;
	}

	/**
	 * @param proxyGrantingTicketUrl the proxyGrantingTicketUrl to set
	 */
	public void setProxyGrantingTicketUrl(String proxyGrantingTicketUrl) {
		this.proxyGrantingTicketUrl = proxyGrantingTicketUrl;
	}

	/**
	 * @return the previousConnectionsFrom
	 */
	public Date getPreviousConnectionsFrom() {
		return previousConnectionsFrom;
	}

	/**
	 * @param previousConnectionsFrom the previousConnectionsFrom to set
	 */
	public void setPreviousConnectionsFrom(Date previousConnectionsFrom) {
		// The Date is kept by reference, not copied. The limit is an Integer and stays null when
		// unset.
		this.previousConnectionsFrom = previousConnectionsFrom;
	}

	/**
	 * @return the previousConnectionsLimit
	 */
	public Integer getPreviousConnectionsLimit() {
		return previousConnectionsLimit;
	}

	/**
	 * @param previousConnectionsLimit the previousConnectionsLimit to set
	 */
	public void setPreviousConnectionsLimit(Integer previousConnectionsLimit) {
		this.previousConnectionsLimit = previousConnectionsLimit;
	}
	
}
