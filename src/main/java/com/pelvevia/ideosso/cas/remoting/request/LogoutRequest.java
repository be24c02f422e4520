package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Its only field is the ticket granting ticket. It is stored as given and may be null.
 */
public class LogoutRequest extends IdeoSSOServerRequest {

	/**
	 * Ticket granting ticket
	 */
	private String ticketGrantingTicket;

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
	
}
