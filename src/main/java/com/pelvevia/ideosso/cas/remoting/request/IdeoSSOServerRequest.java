package com.pelvevia.ideosso.cas.remoting.request;

import com.pelvevia.ideosso.cas.remoting.server.IdeoSSOServerAttributes;

/**
 * Provide common access to map shared structures between the IdeoSSO server and its clients.
 */
public abstract class IdeoSSOServerRequest extends IdeoSSOServerAttributes {

	/**
	 * Key name shared between the server and its clients, so both sides must use this exact
	 * literal.
	 */
	public static final String USERNAME_TO_GRANT = "usernameToGrant";
	
}
