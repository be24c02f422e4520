package com.pelvevia.ideosso.cas.remoting.response;

/**
 * Bean pour l'opération 'keepAliveTicketGrantingTicket'
 */
public class KeepAliveTicketGrantingTicketResponse extends IdeoSSOServerResponse {
	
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
	public KeepAliveTicketGrantingTicketResponse() {
		// Besides these two fields, the response can carry named values in the attributes
		// inherited from IdeoSSOServerAttributes.
		super();
	}

	/**
	 * Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 * @return Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 */
	public String getKeepGrantorAliveTicket() {
		return keepGrantorAliveTicket;
	}

	/**
	 * Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 * @param keepGrantorAliveTicket Génère un Ticket LT de rafraichissement du Ticket de session TGT
	 */
	public void setKeepGrantorAliveTicket(String keepGrantorAliveTicket) {
		// Nothing ties this ticket to the timeout, so each setter can be called without the other.
		this.keepGrantorAliveTicket = keepGrantorAliveTicket;
	}

	/**
	 * Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 * @return Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 */
	public Long getExpireGrantorTicketTimeout() {
		// A boxed Long, so it is null when never set; unboxing it into a long without a null check
		// throws NullPointerException.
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
