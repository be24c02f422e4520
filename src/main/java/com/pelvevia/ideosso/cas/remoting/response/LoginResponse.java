package com.pelvevia.ideosso.cas.remoting.response;

/**
 * Bean pour l'opération 'loginX'.
 */
public class LoginResponse extends IdeoSSOServerResponse {
	
	/**
	 * Données du bean
	 * @see #getTicketGrantingTicket()
	 * @see #setTicketGrantingTicket(String)
	 */
	private String ticketGrantingTicket;
	
	/**
	 * Données du bean
	 * @see #getPrincipalId()
	 * @see #setPrincipalId(String)
	 */
	private String principalId;
	
	/**
	 * Données du bean
	 * @see #getKeepGrantorAliveTicket()
	 * @see #setKeepGrantorAliveTicket(String)
	 */
	private String keepGrantorAliveTicket;
	
	/**
	 * Données du bean
	 * @see #getExpireGrantorTicketTimeout()
	 * @see #setExpireGrantorTicketTimeout(Long)
	 */
	private Long expireGrantorTicketTimeout;
	
	/**
	 * Constructeur par défaut
	 */
	public LoginResponse() {
		// Every field starts null, and extra named values travel in the inherited attributes.
		super();
	}

	/**
	 * TGT
	 * @return TGT
	 */
	public String getTicketGrantingTicket() {
		return ticketGrantingTicket;
	}

	/**
	 * TGT
	 * @param ticketGrantingTicket TGT
	 */
	public void setTicketGrantingTicket(String ticketGrantingTicket) {
		// Stored as given, null included; nothing here checks that it matches principalId.
		this.ticketGrantingTicket = ticketGrantingTicket;
	}

	/**
	 * Identifiant de l'utilisateur connecté
	 * @return Identifiant de l'utilisateur connecté
	 */
	public String getPrincipalId() {
		return principalId;
	}

	/**
	 * Identifiant de l'utilisateur connecté
	 * @param principalId Identifiant de l'utilisateur connecté
	 */
	public void setPrincipalId(String principalId) {
		this.principalId = principalId;
	}

	/**
	 * Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 * @return Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 */
	public String getKeepGrantorAliveTicket() {
		// Null unless the keep-alive ticket was set for this login.
		return keepGrantorAliveTicket;
	}

	/**
	 * Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 * @param keepGrantorAliveTicket Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 */
	public void setKeepGrantorAliveTicket(String keepGrantorAliveTicket) {
		this.keepGrantorAliveTicket = keepGrantorAliveTicket;
	}

	/**
	 * Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 * @return Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 */
	public Long getExpireGrantorTicketTimeout() {
		// Null when unset; check before unboxing, or a NullPointerException is thrown.
		return expireGrantorTicketTimeout;
	}

	/**
	 * Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 * @param expireGrantorTicketTimeout Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 */
	public void setExpireGrantorTicketTimeout(Long expireGrantorTicketTimeout) {
		this.expireGrantorTicketTimeout = expireGrantorTicketTimeout;
	}
}
