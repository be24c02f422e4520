package com.pelvevia.ideosso.cas.client3.session;

import javax.servlet.http.HttpSession;

/**
 * Interface to store the mapping between the session and the ticket.
 * <p>
 * Déclare la méthode removeBySession qui n'existe pas dans la version
 * initiale.
 * </p>
 */
public interface SessionMappingStorage extends org.jasig.cas.client.session.SessionMappingStorage {
	/**
	 * Remove a specific Session from storage.
	 * 
	 * @param session
	 *            Session to be removed.
	 */
	void removeBySession(HttpSession session);
}
