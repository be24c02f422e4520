package com.pelvevia.ideosso.cas.client3.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implémentation simpliste de la stockage des maps de sessions.
 * <p>
 * NE NEUTILISER QUE DANS LE CAS OU LES APPLICATIONS SONT CORRECTEMENT CONFIGURÉES ET EXPIRENT LEURS SESSIONS.
 * Sinon risque de fuites mémoires !
 * </p>
 * 
 * Implémentation de {@link SessionMappingStorage} afin de pouvoir supprimer le code de l'implémentation
 * dans {@link SingleSignOutFilter}.
 * 
 */
public final class HashMapBackedSessionMappingStorage implements SessionMappingStorage {
	/** Map to store (ticket --> session) */
	private final Map MANAGED_SESSIONS = new HashMap();

	/** Logger */
	private final Log log = LogFactory.getLog(this.getClass());

	@Override
	public synchronized void addSessionById(String mappingId, HttpSession session) {
		MANAGED_SESSIONS.put(mappingId, session);
	}

	@Override
	public synchronized void removeBySession(HttpSession session)  {
		// Context name and id are read once, before the loop, so each stored session is compared
		// against the same pair.
		final ServletContext servletContext = session.getServletContext();
		final String contextName = servletContext.getServletContextName();
		final String sessionId = session.getId();
		
		// This scans every mapping, so the cost grows with the number of stored tickets. Removal
		// goes through the iterator so the map can be changed during the loop.
		final Iterator iterator = MANAGED_SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final Object object = entry.getValue();

			// On controle que l'objet stocké est bien une session.
			if (object instanceof HttpSession) {
				final HttpSession s = (HttpSession) object;
				// Petit controle sécurité supplémentaire, on controle que
				// l'Id de la session est la même ET que le context est le mem.
				if (s.getId().equals(sessionId)	&& Objects.equals(s.getServletContext().getServletContextName(), contextName)) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public synchronized void removeBySessionById(String sessionId) {
		if (sessionId == null) {
			return;
		}
		
		final Iterator iterator = MANAGED_SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final Object object = entry.getValue();

			// On controle que l'objet stocké est bien une session.
			if (object instanceof HttpSession) {
				final HttpSession s = (HttpSession) object;
				if (s.getId().equals(sessionId)) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public synchronized HttpSession removeSessionByMappingId(String mappingId) {
		// Returns null if the mappingId was never added or was already removed. Because the entry
		// is removed after the get, a given ticket yields its session only once.
		final HttpSession session = (HttpSession) MANAGED_SESSIONS.get(mappingId);
		MANAGED_SESSIONS.remove(mappingId);
		return session;
	}
}
