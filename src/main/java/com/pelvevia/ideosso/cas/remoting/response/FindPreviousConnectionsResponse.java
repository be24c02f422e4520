package com.pelvevia.ideosso.cas.remoting.response;

import com.pelvevia.ideosso.cas.remoting.bean.HistoriqueConnexionBean;

/**
 * Bean pour l'opération 'findPreviousConnections'.
 */
public class FindPreviousConnectionsResponse extends IdeoSSOServerResponse {
	
	/**
	 * Données du bean
	 * @see #getPreviousConnections()
	 * @see #setPreviousConnections(HistoriqueConnexionBean[])
	 */
	private HistoriqueConnexionBean[] previousConnections;
	
	/**
	 * Constructeur par défaut
	 */
	public FindPreviousConnectionsResponse() {
		super();
	}

	/**
	 * Liste des précédentes connexions
	 * @return Liste des précédentes connexions
	 */
	public HistoriqueConnexionBean[] getPreviousConnections() {
		// Returns the held array itself, not a copy, so changes made by the caller show up in this
		// response.
		return previousConnections;
	}

	/**
	 * Liste des précédentes connexions
	 * @param previousConnections Liste des précédentes connexions
	 */
	public void setPreviousConnections(HistoriqueConnexionBean[] previousConnections) {
		// Keeps the caller's array by reference, and null is accepted as is.
		this.previousConnections = previousConnections;
	}
}
