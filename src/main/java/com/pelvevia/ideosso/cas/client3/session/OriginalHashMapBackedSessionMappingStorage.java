package com.pelvevia.ideosso.cas.client3.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implémentation standard de la stockage des maps de sessions.
 * <p>
 * NE NEUTILISER QUE DANS LE CAS OU LES APPLICATIONS SONT CORRECTEMENT CONFIGURÉES ET EXPIRENT LEURS SESSIONS.
 * Sinon risque de fuites mémoires !
 * </p>
 * 
 * Implémentation de {@link SessionMappingStorage} afin de pouvoir supprimer le code de l'implémentation
 * dans {@link SingleSignOutFilter}.
 */
public final class OriginalHashMapBackedSessionMappingStorage implements SessionMappingStorage {
	/** Map to store (ticket --> session) */
	private final Map MANAGED_SESSIONS = new HashMap();

	/** Logger */
	private final Log log = LogFactory.getLog(this.getClass());

	@Override
	public synchronized void addSessionById(final String mappingId, final HttpSession session) {
		MANAGED_SESSIONS.put(mappingId, session);
	}

	@Override
	public synchronized void removeBySession(final HttpSession session)  {
		// Suppression par l'identifiant de la session
		removeBySessionById(session.getId());
	}

	@Override
	public synchronized void removeBySessionById(final String sessionId) {
		// A null id removes nothing.
		if (sessionId == null) {
			return;
		}
		
		// This is a full scan of all mappings, and removal goes through the iterator.
		final Iterator iterator = MANAGED_SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final Object object = entry.getValue();

			// On controle que l'objet stocké est bien une session.
			if (object instanceof HttpSession) {
				final HttpSession s = (HttpSession) object;
				// On controle que l'Id de la session est la même.
				if (s.getId().equals(sessionId)) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
		// Returns null for an unknown or already removed mappingId, so each ticket yields its
		// session at most once.
		final HttpSession session = (HttpSession) MANAGED_SESSIONS.get(mappingId);
		MANAGED_SESSIONS.remove(mappingId);
		return session;
	}
}
