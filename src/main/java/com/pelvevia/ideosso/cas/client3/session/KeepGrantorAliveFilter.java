package com.pelvevia.ideosso.cas.client3.session;

import com.pelvevia.ideosso.cas.client.ExpireGrantorTicketValidator;
import com.pelvevia.ideosso.cas.client.KeepGrantorAliveReceipt;
import com.pelvevia.ideosso.cas.client3.authentication.AttributePrincipalUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Filter implementation to obtain a receipt for the keep grantor alive ticket
 * of the current assertion.
 * 
 * Par défaut l'action de keep alive est faite de manière asynchrone.
 */
public class KeepGrantorAliveFilter extends AbstractCasFilter {
	
	/** Keep Grantor Alive URL to call */
	private String keepGrantorAliveUrl;

	/** Tolérance (en nombre d'appels) pour l'expiration du reçu */
	private int callByTolerance = 3;
	
	/**
	 * This is a regular expression matched by String.matches against the whole request path
	 * (context path, servlet path and path info). A blank value turns the check off.
	 */
	private String disableKeepGrantorAliveForRequestURI;
	private boolean doAsynchronous;
	/**
	 * Session attribute name under which the receipt is shared between filters when
	 * shareKeepGrantorAliveReceipt is true.
	 */
	public static final String CONST_CAS_SHARED_KEEP_GRANTOR_ALIVE_RECEIPT = "_const_cas_shared_keep_grantor_alive_receipt_";
	private boolean shareKeepGrantorAliveReceipt;

	@Override
	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
		super.initInternal(filterConfig);
		
		this.setKeepGrantorAliveUrl(this.getPropertyFromInitParams(filterConfig, "keepGrantorAliveUrl", null));
		log.trace("Loaded keepGrantorAliveUrl parameter: " + this.keepGrantorAliveUrl);
		if (this.keepGrantorAliveUrl == null) {
			throw new ServletException("keepGrantorAliveUrl ne peut être null");
		}

		// A non-numeric value makes Integer.parseInt throw NumberFormatException, and filter init
		// fails. If the parameter is absent, the tolerance is 3.
		this.setCallByTolerance(Integer.parseInt(this.getPropertyFromInitParams(filterConfig, "keepGrantorAliveCallByTolerance", "3")));
		log.trace("Loaded callByTolerance parameter: " + this.callByTolerance);
		
		this.setDisableKeepGrantorAliveForRequestURI(this.getPropertyFromInitParams(filterConfig, "disableKeepGrantorAliveForRequestURI", null));
		log.trace("Loading disableKeepGrantorAliveForRequestURI property: " + this.disableKeepGrantorAliveForRequestURI);
		
		this.setDoAsynchronous(parseBoolean(this.getPropertyFromInitParams(filterConfig, "doAsynchronousKeepGrantorAlive", "TRUE")));
		log.trace("Loaded doAsynchronous parameter: " + this.doAsynchronous);
		
		this.setShareKeepGrantorAliveReceipt(parseBoolean(this.getPropertyFromInitParams(filterConfig, "shareKeepGrantorAliveReceipt", "FALSE")));
		log.trace("Loaded shareKeepGrantorAliveReceipt parameter: " + this.shareKeepGrantorAliveReceipt);
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		final HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		// L'assertion doit déjà être valorisée
		final HttpSession session = request.getSession(false);
		// With no session, the assertion is read from the request attributes. An earlier filter
		// must already have stored it, or this filter does nothing.
		final Assertion assertion = (Assertion) (session == null ? request.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) : session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION));
				
		if (assertion == null) {
			// Une assertion valide sinon filtre ne fait rien
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		
		// On peut désactiver le keepAliveGrantor par "requestURI"
		final String requestUri = request.getContextPath() + request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		// The whole URI must match. For example, "/static/.*" matches "/static/a.css" but not
		// "/app/static/a.css".
		if (CommonUtils.isNotBlank(this.disableKeepGrantorAliveForRequestURI) && CommonUtils.isNotBlank(requestUri) && requestUri.matches(this.disableKeepGrantorAliveForRequestURI)) {
			// Ne se déclenche pas sur une URL particulière
			filterChain.doFilter(request, response);
			return;
		}
		
		final String serviceUrl = constructServiceUrl(request, response);
		// Permet de forcer la vérification du reçu
		final boolean forceCheck = "check".equals(request.getParameter("casaction"));
		// In synchronous mode a doAction failure propagates as a RuntimeException, and the chain
		// is not continued. In asynchronous mode failures are only logged.
		final boolean throwException = !doAsynchronous;
		
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				try {
					doAction(session, assertion, serviceUrl, forceCheck);
				} catch (Exception e) {
					if (throwException) {
						throw new RuntimeException(e);
					} else if (log.isTraceEnabled()) {
						log.trace("Exception dans la méthode doAction : " + e.getMessage(), e);
					} else if (log.isDebugEnabled() && !(e instanceof IllegalStateException )) {
						// Pour éviter trop de logs inutiles, ignore l'exception de type IllegalStateException
						log.debug("Exception dans la méthode doAction : " + e.getMessage(), e);
					}
				}
			}
		};

		if (doAsynchronous) {
			// Each request carrying an assertion starts a new thread. The request does not wait,
			// so a receipt fetched here may not be in the assertion yet while this request runs.
			final Thread thread = new Thread(action);
			thread.start();
		} else {
			action.run();
		}

		// On n'oublie pas de continuer.
		filterChain.doFilter(servletRequest, servletResponse);
	}
	
	/**
	 * Permet de poster la requête KeepGrantorAlive.
	 */
	public void doAction(final HttpSession session, final Assertion assertion, final String serviceUrl, final boolean forceCheck) throws IllegalStateException  {
		// Synchronous calls are serialized per session (per assertion for a request without one).
		// Asynchronous calls are serialized across all requests handled by this filter instance.
		Object mutex = session != null ? session : assertion; 
		if (doAsynchronous) {
			mutex = this;
		}
		
		synchronized(mutex) {
			final Map assertionAttributes = assertion.getAttributes();
			KeepGrantorAliveReceipt receipt = null;
			
			if (this.shareKeepGrantorAliveReceipt && session != null) {
				// Lecture du KeepGrantorAliveReceipt déja recalculé dans la session
				receipt = (KeepGrantorAliveReceipt) session.getAttribute(CONST_CAS_SHARED_KEEP_GRANTOR_ALIVE_RECEIPT);
				if (isReceiptAcceptable(receipt)) {
					// Le receipt est valide on le réutilise
					assertionAttributes.put("keepGrantorAliveReceipt", receipt);
					return;
				}
			}
			
			/*
			 * On vérifie qu'on a pas un reçu KeepGrantorAliveReceipt 
			 * correct dans l'assertion.
			 */
			receipt = (KeepGrantorAliveReceipt) assertionAttributes.get("keepGrantorAliveReceipt");
			// casaction=check skips reuse of the assertion's own receipt and forces a new request
			// for it.
			if (isReceiptAcceptable(receipt) && !forceCheck) {
				// Le receipt est valide on le réutilise
				return;
			}
			
			final AttributePrincipal principal = assertion.getPrincipal();
			
			final Object keepGrantorAliveTicket = AttributePrincipalUtils.getAttribute(principal, "keepGrantorAliveTicket");
			// A missing attribute (null) also fails this test. No receipt is requested, and the
			// session is not marked for logout.
			if (!(keepGrantorAliveTicket instanceof String)) {
				// Le ticket est de type incorrect, on ne demande pas le receipt
				return;
			}
			
			// Any failure clears the receipt from the assertion and, if sharing is on, from the
			// session. It also marks the session for logout.
			try {
				receipt = getKeepGrantorAliveReceipt(serviceUrl, (String) keepGrantorAliveTicket );
				// On le met dans l'assertion.
				assertionAttributes.put("keepGrantorAliveReceipt", receipt);
				
				if (this.shareKeepGrantorAliveReceipt && session != null) {
					// On utilise la session pour partager le <tt>keepGrantorAliveReceipt</tt> entre les filtres.
					session.setAttribute(CONST_CAS_SHARED_KEEP_GRANTOR_ALIVE_RECEIPT, receipt);
				}
			} catch (Exception e) {
				// On vire le reçu
				assertionAttributes.remove("keepGrantorAliveReceipt");
				if (this.shareKeepGrantorAliveReceipt && session != null) {
					// On peut aussi le virer du cache des autres filtres
					session.removeAttribute(CONST_CAS_SHARED_KEEP_GRANTOR_ALIVE_RECEIPT);
				}
				
				// On marque la session comme devant être déconnectée
				SingleSignOutFilter.setLogoutOfSession(session, Boolean.TRUE);
			}
			return;
		}
	}

	/**
	 * We test the receipt which is characterized by the keep grantor alive ticket.
	 * 
	 * @param keepReceipt the receipt we want to test.
	 * @return true if the receipt can be reused
	 */
	private boolean isReceiptAcceptable(final KeepGrantorAliveReceipt keepReceipt) {
		// The null check comes first so isExpire is never called on null.
		if (keepReceipt == null) {
			return false;
		}
		
		if (keepReceipt.isExpire(this.callByTolerance)) {
			return false;
		}
		
		if (keepReceipt.getExpireTicket() == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Permet de récupérer le receipt grace au ticket.
	 * 
	 * @param serviceUrl
	 * @param expireTicket
	 * @return the receipt
	 * @throws Exception
	 */
	private KeepGrantorAliveReceipt getKeepGrantorAliveReceipt(final String serviceUrl, final String expireTicket) throws Exception {
		// get the keep alive grantor ticket receipt
		ExpireGrantorTicketValidator kgatv = new ExpireGrantorTicketValidator();
		kgatv.setCasKeepGrantorAliveUrl(this.keepGrantorAliveUrl);
		kgatv.setExpireTicket(expireTicket);
		kgatv.setService(serviceUrl);

		return KeepGrantorAliveReceipt.getKeepGrantorAliveReceipt(kgatv);
	}
	
	/**
	 * Define the URL to the keepGrantorALive function
	 * 
	 * @param keepGrantorAliveUrl
	 */
	public void setKeepGrantorAliveUrl(final String keepGrantorAliveUrl) {
		this.keepGrantorAliveUrl = keepGrantorAliveUrl;
	}

	/**
	 * Defining the value of call by tolerance used to check the receipt expiration.
	 * @param keepGrantorAliveCallByTolerance
	 */
	public void setCallByTolerance(final int keepGrantorAliveCallByTolerance) {
		this.callByTolerance = keepGrantorAliveCallByTolerance;
	}
	
	public void setDisableKeepGrantorAliveForRequestURI(final String disableKeepGrantorAliveForRequestURI) {
		this.disableKeepGrantorAliveForRequestURI = disableKeepGrantorAliveForRequestURI;
	}
	public void setDoAsynchronous(final boolean doAsynchronousRequest) {
		this.doAsynchronous = doAsynchronousRequest;
	}

	public void setShareKeepGrantorAliveReceipt(final boolean shareKeepGrantorAliveReceipt) {
		this.shareKeepGrantorAliveReceipt = shareKeepGrantorAliveReceipt;
	}
}
