package com.pelvevia.ideosso.cas.remoting.request;

import java.util.Date;

/**
 * Carries the criteria for listing previous connections. Nothing checks them, so any field may be
 * null.
 */
public class FindPreviousConnectionsRequest extends IdeoSSOServerRequest {

	private String ticketGrantingTicket;
	
	private String service;
	
	private Date previousConnectionsFrom;
	
	/**
	 * Integer, so an unset limit stays null rather than defaulting to zero.
	 */
	private Integer previousConnectionsLimit;
	
	/**
	 * @return the ticketGrantingTicket
	 */
	public String getTicketGrantingTicket() {
		return ticketGrantingTicket;
	}

	/**
	 * @param ticketGrantingTicket the ticketGrantingTicket to set
	 */
	public void setTicketGrantingTicket(String ticketGrantingTicket) {
		this.ticketGrantingTicket = ticketGrantingTicket;
	}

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
	 * @return the previousConnectionsFrom
	 */
	public Date getPreviousConnectionsFrom() {
		return previousConnectionsFrom;
	}

	/**
	 * @param previousConnectionsFrom the previousConnectionsFrom to set
	 */
	public void setPreviousConnectionsFrom(Date previousConnectionsFrom) {
		// The Date is stored by reference, not copied.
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
