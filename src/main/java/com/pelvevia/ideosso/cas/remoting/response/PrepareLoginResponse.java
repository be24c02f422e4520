package com.pelvevia.ideosso.cas.remoting.response;

/**
 * Bean pour l'opération 'prepareLoginCredentials'
 */
public class PrepareLoginResponse extends IdeoSSOServerResponse {
	
	/**
	 * Donnée du challenge
	 * @see #getAuthChallenge()
	 * @see #setAuthChallenge(String)
	 */
	private String authChallenge;
	
	/**
	 * Constructeur par défaut
	 */
	public PrepareLoginResponse() {
		super();
	}

	/**
	 * Challenge
	 * @return Challenge
	 */
	public String getAuthChallenge() {
		// Null until setAuthChallenge is called; the value is returned exactly as stored.
		return authChallenge;
	}

	/**
	 * Challenge
	 * @param authChallenge Challenge
	 */
	public void setAuthChallenge(String authChallenge) {
		this.authChallenge = authChallenge;
	}
}
