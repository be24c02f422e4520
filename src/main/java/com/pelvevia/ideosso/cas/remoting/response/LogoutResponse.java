package com.pelvevia.ideosso.cas.remoting.response;

/**
 * Bean pour l'opération 'logout'.
 */
public class LogoutResponse extends IdeoSSOServerResponse {

	/**
	 * Constructeur par défaut
	 */
	public LogoutResponse() {
		// Has no fields of its own, so anything returned must travel in the inherited attributes.
		super();
	}
}
