package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Holds a ticket granting ticket and the service to grant a ticket for. Both are stored as given,
 * unchecked, and may be null.
 */
public class GrantServiceTicketRequest extends IdeoSSOServerRequest {

	/**
	 * Ticket de granting d'authentification
	 */
	private String ticketGrantingTicket;
	
	/**
	 * Service to grant the ticket for
	 */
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
