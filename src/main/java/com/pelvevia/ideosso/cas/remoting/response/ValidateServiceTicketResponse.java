package com.pelvevia.ideosso.cas.remoting.response;

import com.pelvevia.ideosso.cas.remoting.bean.HistoriqueConnexionBean;

/**
 * Bean pour l'opération 'loginWithTicket'.
 */
public class ValidateServiceTicketResponse extends IdeoSSOServerResponse {
	
	/**
	 * Données du bean
	 * @see #getPrincipalId()
	 * @see #setPrincipalId(String)
	 */
	private String principalId;
	
	/**
	 * Données du bean
	 * @see #getProxyGrantingTicket()
	 * @see #setProxyGrantingTicket(String)
	 */
	private String proxyGrantingTicket;
	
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
	 * Données du bean
	 * @see #getPreviousConnections()
	 * @see #setPreviousConnections(HistoriqueConnexionBean[])
	 */
	private HistoriqueConnexionBean[] previousConnections;
	
	/**
	 * Constructeur par défaut
	 */
	public ValidateServiceTicketResponse() {
		// Holds the principal, keep-alive ticket and timeout as LoginResponse does, plus a PGT and
		// the connection history. Every field starts null.
		super();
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
	 * PGT
	 * @return PGT
	 */
	public String getProxyGrantingTicket() {
		return proxyGrantingTicket;
	}

	/**
	 * PGT
	 * @param proxyGrantingTicket PGT
	 */
	public void setProxyGrantingTicket(String proxyGrantingTicket) {
		// Stored as given and may be null.
		this.proxyGrantingTicket = proxyGrantingTicket;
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
		this.keepGrantorAliveTicket = keepGrantorAliveTicket;
	}

	/**
	 * Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 * @return Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 */
	public Long getExpireGrantorTicketTimeout() {
		// A boxed Long that is null when unset; check it before unboxing.
		return expireGrantorTicketTimeout;
	}

	/**
	 * Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 * @param expireGrantorTicketTimeout Nouvelle date d'expiration du Ticket de session TGT (en ms)
	 */
	public void setExpireGrantorTicketTimeout(Long expireGrantorTicketTimeout) {
		this.expireGrantorTicketTimeout = expireGrantorTicketTimeout;
	}

	/**
	 * Liste des précédentes connexions
	 * @return Liste des précédentes connexions
	 */
	public HistoriqueConnexionBean[] getPreviousConnections() {
		// Returns the held array reference, not a copy.
		return previousConnections;
	}

	/**
	 * Liste des précédentes connexions
	 * @param previousConnections Liste des précédentes connexions
	 */
	public void setPreviousConnections(HistoriqueConnexionBean[] previousConnections) {
		// Stored by reference and null is allowed; later changes to the caller's array are seen
		// here.
		this.previousConnections = previousConnections;
	}
}
