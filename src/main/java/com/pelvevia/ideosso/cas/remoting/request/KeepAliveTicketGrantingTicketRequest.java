package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Holds the ticket granting ticket and keepGrantorAliveTicket. Both are stored as given, with no
 * check, and either may be null.
 */
public class KeepAliveTicketGrantingTicketRequest extends IdeoSSOServerRequest {

	private String ticketGrantingTicket;
	
	private String keepGrantorAliveTicket;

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
	 * @return the keepGrantorAliveTicket
	 */
	public String getKeepGrantorAliveTicket() {
		return keepGrantorAliveTicket;
	}

	/**
	 * @param keepGrantorAliveTicket the keepGrantorAliveTicket to set
	 */
	public void setKeepGrantorAliveTicket(String keepGrantorAliveTicket) {
		this.keepGrantorAliveTicket = keepGrantorAliveTicket;
	}
	
}
