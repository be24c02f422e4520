package com.pelvevia.ideosso.cas.remoting.response;

/**
 * Bean pour l'opération 'grantServiceTicket'.
 */
public class GrantServiceTicketResponse extends IdeoSSOServerResponse {
	
	/**
	 * Données du bean
	 * @see #getServiceTicket()
	 * @see #setServiceTicket(String)
	 */
	private String serviceTicket;
	
	/**
	 * Constructeur par défaut
	 */
	public GrantServiceTicketResponse() {
		super();
	}

	/**
	 * Service Ticket
	 * @return Service Ticket
	 */
	public String getServiceTicket() {
		// Null until setServiceTicket is called.
		return serviceTicket;
	}

	/**
	 * Service Ticket
	 * @param serviceTicket Service Ticket
	 */
	public void setServiceTicket(String serviceTicket) {
		// Stored as given, with no check on null or empty values.
		this.serviceTicket = serviceTicket;
	}
}
