package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Holds a ticket granting ticket and a service, both stored unchecked. Either may be null.
 */
public class TicketExpiredRequest extends IdeoSSOServerRequest {

	private String ticketGrantingTicket;	
	
	private String service;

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
	
}
