package com.pelvevia.ideosso.cas.client.filter;

import com.pelvevia.ideosso.cas.client.CASAuthenticationException;
import com.pelvevia.ideosso.cas.client.DeleteGrantorReceipt;
import com.pelvevia.ideosso.cas.client.DeleteGrantorTicketValidator;

import edu.yale.its.tp.cas.client.CASReceipt;
import edu.yale.its.tp.cas.proxy.ProxyTicketReceptor;

import java.io.IOException;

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
 * <p>
 * Deletes the user's granting ticket at CAS when a request carries the
 * logout action.
 * </p>
 * 
 */
public class DeleteGrantorFilter extends CASAbstractFilter {

	private static Log log = LogFactory.getLog(DeleteGrantorFilter.class
					.getName());

	/** {@link FilterConfig} init parameter for the deleteGrantor URL. */
	public static final String DELETEGRANTOR_URL_INIT_PARAM = "com.pelvevia.ideosso.cas.client.filter.deleteGrantorUrl";

	/**
	 * {@link javax.servlet.http.HttpSession} attribute for holding this
	 * filter's {@link DeleteGrantorReceipt} object.
	 */
	public static final String DELETEGRANTOR_FILTER_RECEIPT = "com.pelvevia.ideosso.cas.client.filter.deleteGrantor.receipt";

	public static final String DELETEGRANTOR_FILTER_ERROR = "com.pelvevia.ideosso.cas.client.filter.deleteGrantor.error";

	private static final String CASACTION_PARAM = "casaction";

	private static final String LOGOUT_ACTION = "logout";

	/** The URL of the CAS deleteGrantor service. */
	private String deleteGrantorUrl;

	public DeleteGrantorFilter() {
		super();
	}

	protected void initInternal(FilterConfig config) throws ServletException {

		// deleteGrantorUrl CONFIG.. //
		deleteGrantorUrl = config
						.getInitParameter(DeleteGrantorFilter.DELETEGRANTOR_URL_INIT_PARAM);
		checkSecureUrl(deleteGrantorUrl);
	}

	/**
	 * Do HTTP filtering.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
					FilterChain fc) throws IOException, ServletException {

		if (!(request instanceof HttpServletRequest)
						|| !(response instanceof HttpServletResponse)) {
			log
							.error("doFilter() called on a request or response that was not an HttpServletRequest or response.");
			throw new ServletException(
							"DeleteGrantorFilter watch only HTTP resources");
		}

		try {
			HttpSession session = ((HttpServletRequest) request)
							.getSession(false);
			if (session == null
							|| "true"
											.equals(session
															.getAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_ERROR))) {
				// simply pass request through if no session or an earlier
				// error of this filter.
			} else {
				// Retrieve the CAS filter's Receipt; it will be NULL if the user
				// has not
				// yet been authenticated
				CASReceipt receipt = (CASReceipt) session
								.getAttribute(CASFilter.CAS_FILTER_RECEIPT);

				if (receipt == null) {
					// User has not yet authenticated
					session
									.removeAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT);
				} else {
					String casAction = request
									.getParameter(DeleteGrantorFilter.CASACTION_PARAM);
					if (DeleteGrantorFilter.LOGOUT_ACTION.equals(casAction)) {
						logout(request, session, receipt);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		fc.doFilter(request, response);
	}

	private void logout(final ServletRequest request, final HttpSession session,
					final CASReceipt receipt) {
		// get receipt
		DeleteGrantorReceipt deleteReceipt = (DeleteGrantorReceipt) session
						.getAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT);

		if (deleteReceipt == null || !isReceiptAcceptable(deleteReceipt)) {
			try {
				// extract proxy ticket from PGTIOU
				String pgtIou = receipt.getPgtIou();
				if (pgtIou != null) {
					String ticket = ProxyTicketReceptor.getProxyTicket(pgtIou,
									this.getService((HttpServletRequest) request));

					deleteReceipt = getDeleteGrantorReceipt(
									(HttpServletRequest) request, ticket);
					if (deleteReceipt != null && isReceiptAcceptable(deleteReceipt)) {
						session
										.setAttribute(
														DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT,
														deleteReceipt);
					} else {
						session
										.removeAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT);
					}
				}
			} catch (CASAuthenticationException e) {
				log.error(e.getMessage(), e);
				session
								.removeAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT);
				session
								.setAttribute(
												DeleteGrantorFilter.DELETEGRANTOR_FILTER_ERROR,
												"true");
			} catch (ServletException e) {
				log.error(e.getMessage(), e);
				session
								.removeAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT);
				session
								.setAttribute(
												DeleteGrantorFilter.DELETEGRANTOR_FILTER_ERROR,
												"true");
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				session
								.removeAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT);
				session
								.setAttribute(
												DeleteGrantorFilter.DELETEGRANTOR_FILTER_ERROR,
												"true");
			} finally {
				KeepGrantorAliveFilter.forceNextCall(session);
			}
		} else {
			log
							.debug("DELETEGRANTOR_FILTER_RECEIPT attribute was present and acceptable - "
											+ "passing  request through filter..");
		}
	}

	/**
	 * Determines if the given DeleteGrantorReceipt is acceptable (commonly
	 * used after retrieving from the session).
	 * 
	 * @param deleteReceipt
	 *            the DeleteGrantorReceipt to test for acceptability.
	 * @return true if the receipt is acceptable, false otherwise.
	 * @throws IllegalArgumentException
	 *             if the given deleteGrantorReceipt is null.
	 */
	private static boolean isReceiptAcceptable(
					DeleteGrantorReceipt deleteReceipt) {

		if (deleteReceipt == null) {
			throw new IllegalArgumentException(
							"Cannot evaluate a null DeleteGrantor receipt.");
		}
		return true;
	}

	/**
	 * Uses the given ticket parameter in addition to the deleteGrantorUrl and
	 * the service identifier from HttpServletRequest to obtain a
	 * DeleteGrantor receipt.
	 * 
	 * @param request
	 *            this HttpServletRequest's requested URL will be used as the
	 *            service url.
	 * @param ticket
	 *            the ticket to use in acquiring the DeleteGrantorReceipt.
	 * @return the DeleteGrantorReceipt.
	 * @throws ServletException
	 *             if the service url cannot be built.
	 * @throws CASAuthenticationException
	 *             if the returned document fails validation.
	 */
	private DeleteGrantorReceipt getDeleteGrantorReceipt(
					final HttpServletRequest request, final String ticket)
					throws ServletException, CASAuthenticationException {
		DeleteGrantorTicketValidator dgtv = new DeleteGrantorTicketValidator();
		dgtv.setCasDeleteGrantorUrl(deleteGrantorUrl);
		dgtv.setProxyTicket(ticket);
		dgtv.setService(this.getService(request));
		return DeleteGrantorReceipt.getDeleteGrantorReceipt(dgtv);
	}
}
