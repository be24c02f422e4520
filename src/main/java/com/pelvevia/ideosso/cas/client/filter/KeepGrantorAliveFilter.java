/*
 * Renews a CAS keep-alive receipt on each HTTP request whose session holds the receipt that
 * CASFilter stored, so the grantor stays alive without user interaction. doFilter reuses the
 * receipt cached in the session while isReceiptAcceptable approves it. Otherwise
 * getKeepGrantorAliveReceipt calls the keep-grantor-alive URL through
 * ExpireGrantorTicketValidator, first with a proxy ticket obtained from the pgtIou and afterwards
 * with the expire ticket of the previous receipt. On failure the cached receipt is dropped, an
 * error flag may stop further attempts for that session, and invalidateAndRedirect may end the
 * request; otherwise the request goes on down the chain. All settings used here are read in
 * initInternal.
 */
package com.pelvevia.ideosso.cas.client.filter;

import com.pelvevia.ideosso.cas.client.CASAuthenticationException;
import com.pelvevia.ideosso.cas.client.ExpireGrantorTicketValidator;
import com.pelvevia.ideosso.cas.client.KeepGrantorAliveReceipt;

import edu.yale.its.tp.cas.client.CASReceipt;
import edu.yale.its.tp.cas.proxy.ProxyTicketReceptor;

import java.io.IOException;
import java.net.URLDecoder;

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

/**
 * <code>KeepGrantorAliveFilter</code> implements KeepGrantorAlive protocol.
 * This filter allow updating timeout proxy ticket during a session.
 * No user interaction is required => full transparent
 *
 */
public class KeepGrantorAliveFilter extends CASAbstractFilter {
	private static Log log = LogFactory.getLog(KeepGrantorAliveFilter.class
			.getName());
	
	/**
	 * Init parameter naming the keep-grantor-alive endpoint; its value becomes the validator's URL
	 * in getKeepGrantorAliveReceipt.
	 */
	public static final String KEEPGRANTORALIVE_URL_INIT_PARAM = "com.pelvevia.ideosso.cas.client.filter.keepGrantorAliveUrl";
	/**
	 * Session attribute holding the last accepted KeepGrantorAliveReceipt; it is removed whenever
	 * a renewal fails or the CAS receipt is gone.
	 */
	public static final String KEEPGRANTORALIVE_FILTER_RECEIPT = "com.pelvevia.ideosso.cas.client.filter.keepGrantorAlive.receipt";
	/**
	 * Session attribute set by forceNextCall; its mere presence, whatever the value, makes the
	 * next request renew, and isForceNextCall removes it.
	 */
	public static final String KEEPGRANTORALIVE_FILTER_FORCE = "com.pelvevia.ideosso.cas.client.filter.keepGrantorAlive.force";
	/**
	 * Session attribute set to "true" after a failed renewal; while present, doFilter skips all
	 * keep-alive work for that session.
	 */
	public static final String KEEPGRANTORALIVE_FILTER_ERROR = "com.pelvevia.ideosso.cas.client.filter.keepGrantorAlive.error";
	public static final String REDIRECT_TO_URL ="com.pelvevia.ideosso.cas.client.filter.redirectToUrl";
	public static final String INVALIDATE_SESSION_PARAM ="com.pelvevia.ideosso.cas.client.filter.invalidateSession";
	public static final String RELOAD_URL_AFLTER_INVALIDATE_SESSION_PARAM ="com.pelvevia.ideosso.cas.client.filter.reloadUrlAfterInvalidateSession";
	public static final String CALL_BY_TOLERANCE_PARAM ="com.pelvevia.ideosso.cas.client.filter.callByTolerance";

	public static final boolean DEFAULT_INVALIDATE_SESSION=true;
	public static final boolean DEFAULT_RELOAD_URL_AFLTER_INVALIDATE_SESSION=true;
	/**
	 * Used when the tolerance parameter is missing or not an integer.
	 */
	public static final int DEFAULT_CALL_BY_TOLERANCE=3;
		
	private String keepGrantorAliveUrl;
	private boolean invalidateSession=true;
	/**
	 * Passed to KeepGrantorAliveReceipt.isExpire when judging a cached receipt.
	 */
	private int callByTolerance;
	private boolean reloadUrl = true;
	private String redirectToUrl=null;

	/**
	 * A request parameter casaction=check forces a renewal even when the cached receipt is still
	 * acceptable.
	 */
	private static final String CASACTION_PARAM = "casaction";

	private static final String CHECK_ACTION = "check";
	
	@Override
	protected void initInternal(final FilterConfig filterConfig)
			throws ServletException {
		
		keepGrantorAliveUrl=filterConfig.getInitParameter(
				KEEPGRANTORALIVE_URL_INIT_PARAM);

		// Handed to the inherited checkSecureUrl right after reading, before the other settings
		// are read.
		checkSecureUrl(keepGrantorAliveUrl);
		 
		String invalidateSessionString =filterConfig.getInitParameter(
				INVALIDATE_SESSION_PARAM);
		
		// Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
		// turns invalidation off; an absent parameter keeps the default.
		if (invalidateSessionString!=null)
			invalidateSession=Boolean.valueOf(invalidateSessionString).booleanValue();
		else
			invalidateSession=DEFAULT_INVALIDATE_SESSION;
		
		String reloadUrlString =filterConfig.getInitParameter(
				RELOAD_URL_AFLTER_INVALIDATE_SESSION_PARAM);
		
		if (reloadUrlString!=null){
			reloadUrl=Boolean.valueOf(reloadUrlString).booleanValue();}
		else
			reloadUrl=DEFAULT_RELOAD_URL_AFLTER_INVALIDATE_SESSION;

		String callString =filterConfig.getInitParameter(
				CALL_BY_TOLERANCE_PARAM);
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so both a missing
			// parameter and a value like "abc" fall back to 3.
			callByTolerance=Integer.parseInt(callString);
		} catch (NumberFormatException e) {
			callByTolerance=DEFAULT_CALL_BY_TOLERANCE;
		}
		// May be null or blank; invalidateAndRedirect then falls back to the service URL or to no
		// redirect at all.
		redirectToUrl=filterConfig.getInitParameter(
				REDIRECT_TO_URL);
		
	}
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc)
	throws IOException, ServletException
	{
		// The session and redirect logic needs HTTP types, so any other request is refused.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			log.error("doFilter() called on a request or response that was not an HttpServletRequest or response.");
			throw new ServletException("KeepGrantorAliveFilter watch only HTTP resources");
		}
		
		try {
			// getSession(false) does not create a session; requests without one pass straight
			// through.
			HttpSession session = ((HttpServletRequest)request).getSession(false);
			if (session != null && !"true".equals(session.getAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_ERROR))) {
                CASReceipt receipt = (CASReceipt)session.getAttribute(CASFilter.CAS_FILTER_RECEIPT);
                // Without a CAS receipt no renewal is attempted, and any leftover keep-alive
                // receipt is dropped.
                if (receipt == null) {
                    // make sure there is no receipt
                    session.removeAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT);
                } else {
                	String casAction = request.getParameter(CASACTION_PARAM);
                	// In the test below, isForceNextCall runs, and so clears the force flag, only
                	// when a cached receipt exists and is acceptable, because && short-circuits.
                	KeepGrantorAliveReceipt keepReceipt = (KeepGrantorAliveReceipt)session.getAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT);

            		// check for a previously validated receipt
            		if (keepReceipt != null && isReceiptAcceptable(keepReceipt)
            				&& !isForceNextCall(session) && !CHECK_ACTION.equals(casAction)) {
            			log.debug("KEEPGRANTORALIVE_FILTER_RECEIPT attribute was present and acceptable - passing  request through filter..");
            		} else {  // no previously validated receipt
            			// An expire ticket from the previous receipt, even one rejected as
            			// expired, is preferred over requesting a new proxy ticket.
            			String expireTicket = null;
						if(keepReceipt!=null){
							expireTicket = keepReceipt.getExpireTicket();
						}

            			try {
                        	if (expireTicket != null) {
                        		keepReceipt = getKeepGrantorAliveReceipt((HttpServletRequest) request, null, expireTicket);			                        	
                        	}else{
                        		// First renewal: a proxy ticket for this service is looked up from
                        		// the pgtIou; if either is null, keepReceipt is not replaced and
                        		// fails the check below.
                        		String pgtIou = receipt.getPgtIou();
                        		if (pgtIou != null) { 
                    				String ticket = ProxyTicketReceptor.getProxyTicket(pgtIou, getService((HttpServletRequest)request));
                    				if( ticket != null ){
                    					keepReceipt = getKeepGrantorAliveReceipt((HttpServletRequest) request,ticket, null);
                    				}
                        		}
                        	}
                        	
                        	// Only a receipt that passes the same acceptability test is cached; a
                        	// new receipt without an expire ticket counts as a failure.
                        	if(keepReceipt!=null && isReceiptAcceptable(keepReceipt)){
                        		session.setAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT, keepReceipt);
                        	}else{
                        		// make sure there is no receipt
                        		session.removeAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT);
                        		// A true result means a redirect was sent, so the chain must not
                        		// run on the committed response.
                        		if(invalidateAndRedirect((HttpServletResponse) response, (HttpServletRequest) request, session)){
                        			return;
                        		}
                        	}
            			} catch (CASAuthenticationException e){
                        	// make sure there is no receipt
            				session.removeAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT);
            				// Setting the error flag before invalidateAndRedirect keeps it on the
            				// session when invalidation is off, so later requests do not retry.
            				session.setAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_ERROR, "true");
            				if(invalidateAndRedirect((HttpServletResponse) response, (HttpServletRequest) request, session)){
                    			return;
                    		}
            			} catch (IOException e) {
            				// make sure there is no receipt
            				session.removeAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT);
            				session.setAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_ERROR, "true");
            				if(invalidateAndRedirect((HttpServletResponse) response, (HttpServletRequest) request, session)){
                    			return;
                    		}
            			} catch (ServletException e) {
            				// Unlike the two catches above, this branch never calls
            				// invalidateAndRedirect, so the request continues down the chain.
            				log.error(e.getMessage(), e);
                        	// make sure there is no receipt
            				session.removeAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT);
            				session.setAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_ERROR, "true");
							
                        }
            		}
                }
            }
		} catch(Exception e) {
			// Any exception escaping the handling above is only logged, and the request still
			// proceeds.
			log.error(e.getMessage(), e);
		}
		// Reached for every HTTP request except those ended by a redirect.
		fc.doFilter(request, response);
		
		
	}

	/**
	 * Returns true only when it sent a redirect, and the caller must then stop. Example:
	 * invalidateSession=false with no redirectToUrl gives false, leaving the session intact and
	 * letting the request through.
	 */
	private boolean invalidateAndRedirect(HttpServletResponse response,HttpServletRequest request, HttpSession session)
			throws IOException, ServletException {
		if(invalidateSession)
			session.invalidate();
		// An explicit redirect URL wins over reloading the service, whether or not the session was
		// invalidated; it is URL-decoded before use.
		if(redirectToUrl!=null && redirectToUrl.trim().length()>0){
			response.sendRedirect(URLDecoder.decode(redirectToUrl));
			return true;
		}else if(invalidateSession && reloadUrl){
			response.sendRedirect(URLDecoder.decode(getService(request)));
			return true;
		}else{
			return false;
		}
	}
	
    /**
     * This function can be used to force a keepGrantorAlive call for the next
     * request that goes through the KeepGrantorAliveFilter.  The force is
     * only active for the next request, no others.
     * @param session must be non-null
     */
    public static void forceNextCall(HttpSession session) {
        session.setAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_FORCE,"true");
    }
    
    /**
     * Called on each request to determine if the forceNextCall() function has 
     * been called.
     * Also cleans up any flag settings in the session.
     */
    private static boolean isForceNextCall(HttpSession session) {
        // the presence of the force flag in the session indicated that a forced
        // check is called for
        boolean forced = (session.getAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_FORCE) != null);

        // need to remove the flag, forced check will happen just once.
        session.removeAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_FORCE);

        return forced;
    }
    
	/**
	 * Checks the validity of the supplied receipt:
	 * <li>Checks if receipt has expired
	 * <li>Checks that receipt holds an expire ticket
	 * 
	 * @param keepReceipt
	 *            non-null
	 * @return is the receipt considered acceptable?
	 */
	private boolean isReceiptAcceptable(KeepGrantorAliveReceipt keepReceipt) {
		if (keepReceipt == null) {
			throw new IllegalArgumentException(
					"Cannot evaluate a null keepGrantorAlive receipt.");
		}
		// Both checks must pass; either an expiry under the configured tolerance or a missing
		// expire ticket makes doFilter renew.
		if(keepReceipt.isExpire(callByTolerance)){
			return false;
		}
		if(keepReceipt.getExpireTicket()==null){
			return false;
		}
		return true;
	}
	
	/**
	 * Generates a KeepGrantorAlive Receipt.
	 * 
	 * @param request
	 * @param ticket
	 * @param expireTicket
	 * @return the KeepGrantorAlive receipt
	 * @throws ServletException
	 * @throws CASAuthenticationException
	 */
	private KeepGrantorAliveReceipt  getKeepGrantorAliveReceipt(final HttpServletRequest request,final String ticket,final String expireTicket)
	throws ServletException, CASAuthenticationException {
		
		// Exactly one of ticket and expireTicket is non-null when called from doFilter: the proxy
		// ticket on the first renewal, the expire ticket afterwards.
		ExpireGrantorTicketValidator kgatv = new ExpireGrantorTicketValidator();
		
		 kgatv.setCasKeepGrantorAliveUrl(keepGrantorAliveUrl);
		 kgatv.setProxyTicket(ticket);
		 kgatv.setExpireTicket(expireTicket);
		 kgatv.setService(getService(request));
		
		
		// The static factory performs the validation and may throw CASAuthenticationException,
		// which doFilter treats as a failed renewal.
		return KeepGrantorAliveReceipt.getKeepGrantorAliveReceipt(kgatv);
	}
}
