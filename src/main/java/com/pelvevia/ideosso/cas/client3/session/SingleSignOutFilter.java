/*
 * Handles CAS single sign-out for a servlet application, keeping each user's last assertion in the
 * session when it is removed. Ordinary requests that carry a ticket record a ticket-to-session
 * mapping, and a POSTed logoutRequest uses its SessionIndex to find that session and either
 * invalidate it at once or flag it. Every request then reads two tri-state session flags and the
 * casaction parameter. From them it decides whether to write a page that sends the browser to the
 * CAS server logout URL, and whether to drop the local assertion, invalidate the session and
 * redirect. The mapping storage is static and is set in initInternal, which must run before
 * doFilter.
 */
package com.pelvevia.ideosso.cas.client3.session;

import com.pelvevia.ideosso.cas.client3.filter.IdeoSSOFilterConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Filtre de deconnexion CAS (single sign-out) qui conserve l'assertion
 * precedente dans la session lors de la deconnexion.
 */
public final class SingleSignOutFilter extends AbstractCasFilter {

	/**
	 * Session key for a Boolean flag: TRUE forces a local logout on the next request, FALSE stops
	 * the casaction parameter from triggering one on that request, and an absent flag leaves the
	 * choice to casaction.
	 */
	public static final String CONST_CAS_LOGOUT_OF_SESSION = "_const_cas_logout_of_session";

	/**
	 * Same tri-state scheme as the session flag, but it controls the redirect to the CAS server
	 * logout page.
	 */
	public static final String CONST_CAS_LOGOUT_OF_CAS = "_const_cas_logout_of_cas_";
	
	/**
	 * Key under which the assertion is kept after a logout removes it from CONST_CAS_ASSERTION;
	 * hasCasPreviousAssertion reads it back.
	 */
	public static final String CONST_CAS_PREVIOUS_ASSERTION = "_const_cas_previous_assertion_";

    private static Log log = LogFactory.getLog(SingleSignOutFilter.class);

    /** Mapping of session ids to HttpSession objects. */
    private static SessionMappingStorage SESSION_MAPPING_STORAGE;
    
    /**
     * Default true; logoutOfSession invalidates only when this is set and its caller allows it,
     * which a "lock" action does not.
     */
    private boolean invalidateSessionOnLogout;
    
    /**
     * Used only when no redirectUrlOnLogout is set and the session was invalidated; it then
     * reloads the current service URL.
     */
    private boolean reloadServiceUrlOnLogout;
    
    /**
     * Null or blank means no fixed redirect; otherwise the value is URL-decoded before the
     * redirect.
     */
    private String redirectUrlOnLogout;

    /**
     * Holds the title and warning texts of the logout page; logoutOfCAS falls back to built-in
     * defaults when a key is missing.
     */
    private Properties casFilterProperties = new Properties();

    /**
     * Query parameter appended to the CAS logout URL to carry the return address; defaults to
     * "redirect" and must not be null.
     */
    private String redirectParameterName;
    
	private String casServerLogoutUrl;

	/**
	 * When true, logoutOfCAS only clears session state and writes no page, so the request
	 * continues down the chain.
	 */
	private boolean disableAuthentication;

	/**
	 * Chooses what a back-channel logout does: true invalidates the session at once, false flags
	 * it for logout on its next request.
	 */
	private boolean invalidateSessionOnPostLogout;
	
    /**
     * Configuration full initialisation
     * 
     * @param filterConfig filter 
     * configuration
     * @throws ServletException if the filter cannot be processed
     */
    public void initInternal(final FilterConfig filterConfig) throws ServletException {
        // When init configuration is ignored, the artifact parameter name keeps whatever value it
        // already had; otherwise it defaults to "ticket".
        if (!isIgnoreInitConfiguration()) {
            setArtifactParameterName(getPropertyFromInitParams(filterConfig,
                    "artifactParameterName",
                    "ticket"));
        }
        String disableAuthentication = getPropertyFromInitParams(filterConfig,
        		"disableAuthentication",
        		"FALSE");
        log.trace("Loaded disableAuthentication parameter: " + disableAuthentication);
        // Boolean.valueOf returns the cached Boolean.TRUE for "true" in any letter case, so the
        // identity test holds; any other text, such as "yes", gives false.
        setDisableAuthentication(Boolean.valueOf(disableAuthentication) == Boolean.TRUE);

        try {
        	final String sessionMappingStorageClassName = getPropertyFromInitParams(filterConfig, "sessionMappingStorageClassName", HashMapBackedSessionMappingStorage.class.getName());
        	log.trace("Loaded sessionMappingStorageClassName parameter: " + sessionMappingStorageClassName);
            // The storage class is loaded by name and built through its no-argument constructor.
            // Any failure here is rethrown as a ServletException, which stops initialisation.
            final Class<? extends SessionMappingStorage> clazz = (Class<? extends SessionMappingStorage>) Class.forName(sessionMappingStorageClassName);
            final SessionMappingStorage storage = clazz.newInstance();
            setSessionMappingStorage(storage);
        } catch (final Exception e) {
            throw new ServletException(e.getMessage(), e);
        }
        CommonUtils.assertNotNull(SESSION_MAPPING_STORAGE, "sessionMappingStorage cannote be null.");
        setInvalidateSessionOnLogout(parseBoolean(getPropertyFromInitParams(filterConfig, "invalidateSessionOnLogout", "true")));
        log.trace("Loaded invalidateSessionOnLogout parameter: " + invalidateSessionOnLogout);
        
        final String redirectUrlOnLogoutOrServerName = getPropertyFromInitParams(filterConfig, "redirectUrlOnLogout", null);
        // A missing parameter yields a null value, which is passed to
        // IdeoSSOFilterConfig.constructUrl with an empty suffix before it is stored.
        final String parsedRedirectUrlOnLogoutOrServerName = IdeoSSOFilterConfig.constructUrl(filterConfig, redirectUrlOnLogoutOrServerName, "");
        setRedirectUrlOnLogout(parsedRedirectUrlOnLogoutOrServerName);
        log.trace("Loaded redirectUrlOnLogout parameter: " + redirectUrlOnLogout);

        setReloadServiceUrlOnLogout(parseBoolean(getPropertyFromInitParams(filterConfig, "reloadServiceUrlOnLogout", "true")));
        log.trace("Loaded reloadServiceUrlOnLogout parameter: " + reloadServiceUrlOnLogout);

        setRedirectParameterName(getPropertyFromInitParams(filterConfig, "redirectParameterName", "redirect"));
        log.trace("Loading redirectParameterName property: " + redirectParameterName);
		CommonUtils.assertNotNull(redirectParameterName, "redirectParameterName cannot be null.");

		setCasServerLogoutUrl(getPropertyFromInitParams(filterConfig, "casServerLogoutUrl", null));
		log.trace("Loaded casServerLogoutUrl parameter: " + casServerLogoutUrl);
		// Required because logoutOfCAS appends the separator and the redirect parameter to this
		// URL without further checks.
		CommonUtils.assertNotNull(casServerLogoutUrl, "casServerLogoutUrl cannot be null.");
		
        setInvalidateSessionOnPostLogout(parseBoolean(getPropertyFromInitParams(filterConfig, "invalidateSessionOnPostLogout", "false")));
        log.trace("Loaded invalidateSessionOnPostLogout parameter: " + invalidateSessionOnPostLogout);

        try {
        	final String casFilterPropertiesPath = getPropertyFromInitParams(filterConfig, "casFilterPropertiesPath", "com/pelvevia/ideosso/cas/client3/client3.properties");
        	// The resource is read from the classpath and the stream is closed by
        	// try-with-resources. An IOException is only logged, so the filter still starts and
        	// uses the default messages.
        	try (InputStream casFilterPropertiesStream = this.getClass().getClassLoader().getResourceAsStream(casFilterPropertiesPath)) {
        		this.casFilterProperties.load(casFilterPropertiesStream);
        	}
        	log.trace("Loaded casFilterProperties parameter");
        } catch (IOException e) {
        	log.info("Erreur lors du chargement des properties : " + e.getMessage());
        }
    }
    
    public void setCasServerLogoutUrl(final String casServerLogoutUrl) {
		this.casServerLogoutUrl = casServerLogoutUrl;
	}
    
    public void setInvalidateSessionOnLogout(final boolean invalidateSessionOnLogout) {
        this.invalidateSessionOnLogout = invalidateSessionOnLogout;
    }
    
    public void setInvalidateSessionOnPostLogout(final boolean invalidateSessionOnPostLogout) {
        this.invalidateSessionOnPostLogout = invalidateSessionOnPostLogout;
    }
    
    public void setRedirectUrlOnLogout(final String redirectUrlOnLogout) {
    	this.redirectUrlOnLogout = redirectUrlOnLogout;
    }
    
    public void setReloadServiceUrlOnLogout(final boolean reloadServiceUrlOnLogout) {
    	this.reloadServiceUrlOnLogout = reloadServiceUrlOnLogout;
    }
    
    public void setDisableAuthentication(final boolean disableAuthentication) {
        this.disableAuthentication = disableAuthentication;
    }

    /**
     * doFilter
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
            throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;

        // A POST with a non-blank logoutRequest parameter is the CAS server's back-channel logout;
        // its SessionIndex element holds the ticket that was mapped to a session.
        if ("POST".equals(request.getMethod())) {
            final String logoutRequest = CommonUtils.safeGetParameter(request, "logoutRequest");

            if (CommonUtils.isNotBlank(logoutRequest)) {
                if (log.isTraceEnabled()) {
                    log.trace("Logout request=[" + logoutRequest + "]");
                }
                final String sessionIdentifier = XmlUtils.getTextForElement(logoutRequest, "SessionIndex");
                if (CommonUtils.isNotBlank(sessionIdentifier)) {
                    // Removing the mapping means a repeated logout request for the same ticket
                    // finds no session and does nothing.
                    final HttpSession session = SESSION_MAPPING_STORAGE.removeSessionByMappingId(sessionIdentifier);

                    if (session != null) {
                        final String sessionID = session.getId();

                        if (log.isDebugEnabled()) {
                            log.debug("Invalidating session [" + sessionID + "] for ST [" + sessionIdentifier + "]");
                        }
                        
                        try {
                        	// Runs inside the server's back-channel call: logoutOfCAS saves the
                        	// assertion, removes it and sets the CAS flag to FALSE. Unless
                        	// authentication is disabled, it also writes its HTML page into this
                        	// response.
                        	this.logoutOfCAS(request, (HttpServletResponse) servletResponse, session);
                        	if (invalidateSessionOnPostLogout) {
	                        	try {
	                                session.invalidate();
	                                if (log.isDebugEnabled()) {
	                                	log.debug("Invalidating session on Post [" + sessionID + "] for ST [" + sessionIdentifier + "]");
	                                }
	                            } catch (final IllegalStateException e) {
	                                log.debug(e, e);
	                            }
                        	} else {
                        		// Without invalidation, the TRUE flag makes the user's next
                        		// browser request on this session go through logoutOfSession.
                        		setLogoutOfSession(session, Boolean.TRUE);
                        		if (log.isDebugEnabled()) {
                        			log.debug("Invalidating session onNextRequest [" + sessionID + "] for ST [" + sessionIdentifier + "]");
                        		}
                        	}
	                    } catch (final IllegalStateException e) {
	                    	log.debug(e, e);
	                    }
                    }
                    // Every POST whose logoutRequest has a SessionIndex ends here, whether or not
                    // a session matched, so it never reaches the chain. Other POSTs fall through
                    // to the flag checks.
                    return;
                }
            }
        } else {
            final String artifact = CommonUtils.safeGetParameter(request, getArtifactParameterName());
            // getSession() creates a session when none exists, so a ticket can always be mapped to
            // one.
            final HttpSession session = request.getSession();

            if (log.isDebugEnabled() && session != null) {
                log.debug("Storing session identifier for " + session.getId());
            }

            if (CommonUtils.isNotBlank(artifact)) {
            	try {
            		// Any earlier mapping for this session is dropped first, with errors ignored,
            		// so the session stays linked only to its newest ticket.
            		SESSION_MAPPING_STORAGE.removeBySession(session);
				} catch (Exception e) {
					// ignored
				}
                SESSION_MAPPING_STORAGE.addSessionById(artifact, session);
            }
        }
		// getSession(false) creates no session; when none exists the result is null, which every
		// flag helper below accepts.
		final HttpSession session = request.getSession(false);
		final Boolean logoutOfCas = doLogoutOfCas(session);
		final Boolean logoutOfSession = doLogoutOfSession(session);
		final boolean forceLogout = "logout".equals(request.getParameter("casaction"));
		final boolean lockSession = "lock".equals(request.getParameter("casaction"));

		// The flag is cleared before it is acted on, so a TRUE triggers once. A FALSE set by
		// logoutOfCAS blocks casaction only on the request that clears it.
		setLogoutOfCas(session, null);
		// Example: with no flag and casaction=lock, logoutOfCAS runs; unless authentication is
		// disabled it writes the page and returns true, so the session step waits for a later
		// request.
		if (
				Boolean.TRUE == logoutOfCas 
				|| (forceLogout && logoutOfCas == null) 
				|| (lockSession && logoutOfCas == null)
		) {
			final boolean redirect = this.logoutOfCAS(request, (HttpServletResponse) servletResponse, session);
			if (redirect) {
				return;
			}
		}
		
		setLogoutOfSession(session, null);
		if (
				Boolean.TRUE == logoutOfSession 
				|| (forceLogout && logoutOfSession == null) 
				|| (lockSession && logoutOfSession == null)
		) {
			// A "lock" action passes false, so the assertion is moved aside but the session is
			// kept; "logout" lets configuration decide on invalidation.
			final boolean redirect = this.logoutOfSession(request, (HttpServletResponse) servletResponse, session, !lockSession);
			if (redirect) {
				return;
			}
		}

		// Reached when no logout step sent a redirect or wrote a page.
		filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Replaces the storage for every instance, since the field is static.
     */
    public static void setSessionMappingStorage(final SessionMappingStorage storage) {
        SESSION_MAPPING_STORAGE = storage;
    }

    /**
     * Returns the SessionMappingStorage being used by the filter that is the impl
     * of the SessionMappingStorage interface that is being used.
     * @return SessionMappingStorage SessionMappingStorage
     */
    public static SessionMappingStorage getSessionMappingStorage() {
        return SESSION_MAPPING_STORAGE;
    }
    
	public void setRedirectParameterName(String redirectParameterName) {
		this.redirectParameterName = redirectParameterName;
	}
    
    public void destroy() {
        // nothing to do here
    }
    
	private static void setCasPreviousAssertion(final HttpSession session, final Assertion assertion) {
		if (session == null || assertion == null) {
			return;
		}
		session.setAttribute(CONST_CAS_PREVIOUS_ASSERTION, assertion);
	}
	
	/**
	 * Returns the assertion saved by the last logout, or null when there is no session or no saved
	 * assertion.
	 */
	public static Assertion hasCasPreviousAssertion(final HttpSession session) {
		if (session == null) {
			return null;
		}
		return (Assertion)session.getAttribute(CONST_CAS_PREVIOUS_ASSERTION);
	}
	
	/**
	 * Reads the current assertion under the key inherited from AbstractCasFilter.
	 */
	public static Assertion hasCasAssertion(final HttpSession session) {
		if (session == null) {
			return null;
		}
		return (Assertion)session.getAttribute(CONST_CAS_ASSERTION);
	}

	/**
	 * A null value removes the attribute, which gives the flag its third, "not set" state.
	 */
	public static void setLogoutOfCas(final HttpSession session, final Boolean doLogout) {
		if (session != null) {
			if (doLogout == null) {
				session.removeAttribute(CONST_CAS_LOGOUT_OF_CAS);
			} else {
				session.setAttribute(CONST_CAS_LOGOUT_OF_CAS, doLogout);
			}
		}
	}
	
	/**
	 * Returns null both when there is no session and when the flag is absent; doFilter treats the
	 * two cases the same way.
	 */
	public static Boolean doLogoutOfCas(final HttpSession session) {
		if (session == null) {
			return null;
		}
		return (Boolean)session.getAttribute(CONST_CAS_LOGOUT_OF_CAS);
	}

	public static void setLogoutOfSession(final HttpSession session, final Boolean doLogout) {
		if (session != null) {
			if (doLogout == null) {
				session.removeAttribute(CONST_CAS_LOGOUT_OF_SESSION);
			} else {
				session.setAttribute(CONST_CAS_LOGOUT_OF_SESSION, doLogout);
			}
		}
	}
	
	public static Boolean doLogoutOfSession(final HttpSession session) {
		if (session == null) {
			return null;
		}
		return (Boolean)session.getAttribute(CONST_CAS_LOGOUT_OF_SESSION);
	}
	
	public static void removeCasAssertion(final HttpSession session) {
		if (session == null) {
			return;
		}
		session.removeAttribute(CONST_CAS_ASSERTION);
	}

	private boolean logoutOfSession(final HttpServletRequest request, final HttpServletResponse response, final HttpSession session, final boolean canInvalidateSession) throws IOException, ServletException {
        // Example: invalidateSessionOnLogout true with a "lock" action gives false, so the session
        // survives.
        final boolean invalidateSession = invalidateSessionOnLogout && canInvalidateSession;

		if (session != null) {
			final Assertion assertion = hasCasAssertion(session);
			if (assertion != null) {
				// The assertion is copied before it is removed, so it stays readable through
				// hasCasPreviousAssertion unless the session is invalidated below.
				setCasPreviousAssertion(session, assertion);
				removeCasAssertion(session);
			}
			// The FALSE flag stops casaction from repeating this logout on the next request;
			// invalidation discards it along with the other attributes.
			setLogoutOfSession(session, Boolean.FALSE);
			if (invalidateSession) {
		        try {
		            session.invalidate();
		        } catch (final IllegalStateException e) {
		        	log.debug(e, e);
		        }
			}
		}
		// A configured URL takes priority and is URL-decoded, so "%2Fhome" becomes "/home". A
		// false result lets doFilter pass the request on.
		if (redirectUrlOnLogout != null && redirectUrlOnLogout.trim().length() > 0) {
			response.sendRedirect(URLDecoder.decode(redirectUrlOnLogout));
			return true;
		} else if (invalidateSession && reloadServiceUrlOnLogout) {
			// on recharge simplement la page en cours
			response.sendRedirect(constructServiceUrl(request, response));
			return true;
		}
		return false;
	}

	private boolean logoutOfCAS(final HttpServletRequest request, final HttpServletResponse response, final HttpSession session) throws IOException, ServletException {
		// Same assertion transfer as logoutOfSession, but this method never invalidates the
		// session.
		if (session != null) {
			// invalidation de la session CAS
			final Assertion assertion = hasCasAssertion(session);
			if (assertion != null) {
				setCasPreviousAssertion(session, assertion);
				removeCasAssertion(session);
			}
			setLogoutOfCas(session, Boolean.FALSE);
		}
		if (disableAuthentication) {
			return false;
		}
		// appel du logout CAS
		String logoutUrl = this.casServerLogoutUrl;
		// Picks the separator for the redirect parameter: "/logout" becomes "/logout?", and
		// "/logout?a=1" becomes "/logout?a=1&".
		if (logoutUrl.indexOf('?') < 0) {
			logoutUrl += "?";
		} else {
			logoutUrl += "&";
		}
		// indication de la page de redirection a appeler
        response.setHeader("Pragma", "no-cache");
        response.addHeader("Cache-Control", "must-revalidate");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Cache-Control", "no-store");
        response.setDateHeader("Expires", 0);
        response.setContentType("text/html");
        final PrintWriter writer = response.getWriter();
        writer.write("<html xmlns='http://www.w3.org/1999/xhtml'>");
        writer.write("<head>");
		final String title = casFilterProperties.getProperty("message.logoutOfCAS.title", "D\u00e9connexion IdeoSSO");
		writer.write("<title>" + title + "</title>");
        writer.write("<script type='text/javascript' language='javascript'>");
        // The script sends the browser to the logout URL with the current browser address as the
        // redirect value, escaped on the client.
        writer.write("window.location = '" + logoutUrl + redirectParameterName + "=' + escape(window.location);");
        writer.write("</script>");
        writer.write("</head>");
        writer.write("<body>");
        final String msg = casFilterProperties.getProperty("message.logoutOfCAS.warning", "Redirect to");
        // The fallback link uses the service URL built on the server and is HTML-escaped before it
        // goes into both the href and the link text.
        final String redirectUrl = escapeHtml(logoutUrl + redirectParameterName + "=" + constructServiceUrl(request, response));
        writer.write(msg + " : <a href='" + redirectUrl + "'>" + redirectUrl + "</a>");
        writer.write("</body>");
        writer.write("</html>");
		// True tells doFilter that a response was written, so the chain is skipped.
		return true;
	}

	/** Echappe les caracteres speciaux HTML d'une valeur issue de la requete. */
	private static String escapeHtml(final String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length());
		// Each special character becomes its entity. For example, "a&b'" gives "a&amp;b&#39;".
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append("&#39;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
