package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Groups the server's challenge with the client's response and certificate so they travel
 * together. All are plain Strings stored unchecked, and nothing in this class checks them.
 */
public class LoginX509CredentialsRequest extends IdeoSSOServerRequest {

	/**
	 * Service for which the login is asked.
	 */
	private String service;
	
	/**
	 * Remote address from client
	 */
	private String remoteAddress;
	
	/**
	 * Generated challenge from server.
	 */
	private String authChallenge;
	
	/**
	 * Challenge response from client.
	 */
	private String authResponse;
	
	/**
	 * Certificate from client.
	 */
	private String authCert;

	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * @return the remoteAddress
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @param remoteAddress the remoteAddress to set
	 */
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * @return the authChallenge
	 */
	public String getAuthChallenge() {
		return authChallenge;
	}

	/**
	 * @param authChallenge the authChallenge to set
	 */
	public void setAuthChallenge(String authChallenge) {
		this.authChallenge = authChallenge;
	}

	/**
	 * @return the authResponse
	 */
	public String getAuthResponse() {
		return authResponse;
	}

	/**
	 * @param authResponse the authResponse to set
	 */
	public void setAuthResponse(String authResponse) {
		this.authResponse = authResponse;
	}

	/**
	 * @return the authCert
	 */
	public String getAuthCert() {
		return authCert;
	}

	/**
	 * @param authCert the authCert to set
	 */
	public void setAuthCert(String authCert) {
		this.authCert = authCert;
	}
	
}
