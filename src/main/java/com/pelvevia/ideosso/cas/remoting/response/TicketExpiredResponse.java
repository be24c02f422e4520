package com.pelvevia.ideosso.cas.remoting.response;

/**
 * Bean pour l'opération 'isTicketExpired'.
 */
public class TicketExpiredResponse extends IdeoSSOServerResponse {
	
	/**
	 * ID pour serialization
	 */
	private static final long serialVersionUID = -2404106805433296313L;
	
	/**
	 * TRUE si expiré, FALSE sinon
	 */
	private Boolean isExpired;
	/**
	 * With the fixed serialVersionUID above, a stream written without this field still
	 * deserializes and leaves it null.
	 */
	private String ticketGrantingTicket;
	
	/**
	 * Constructeur par défaut
	 */
	public TicketExpiredResponse() {
		super();
	}
	
	/**
	 * TRUE si expiré
	 * @param isExpired TRUE si expiré
	 */
	public void setIsExpired(Boolean isExpired) {
		this.isExpired = isExpired;
	}

	/**
	 * TRUE si expiré
	 * @return TRUE si expiré, FALSE sinon
	 */
	public Boolean getIsExpired() {
		// Null when unset; this is neither TRUE nor FALSE, and using it directly in an if throws
		// NullPointerException.
		return this.isExpired;
	}
	
	/**
	 * ticketGrantingTicket
	 * @param ticketGrantingTicket ticketGrantingTicket
	 */
	public void setTicketGrantingTicket(String ticketGrantingTicket) {
		this.ticketGrantingTicket = ticketGrantingTicket;
	}

	/**
	 * ticketGrantingTicket
	 * @return ticketGrantingTicket
	 */
	public String getTicketGrantingTicket() {
		return this.ticketGrantingTicket;
	}
	
}
