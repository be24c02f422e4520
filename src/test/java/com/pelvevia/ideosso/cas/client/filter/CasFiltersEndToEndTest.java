/*
 * End-to-end tests of the CAS 2 filters wired on the example's /v2 and /v2validate paths. Each
 * test starts the web application through ExampleHarness, possibly with changed filter init
 * parameters, and drives a cookie-keeping Browser against the SSO server. It then checks the
 * responses and the receipts that the filters store in the server-side HttpSession. Timing tests
 * set the ideosso.tolerance and ideosso.tgtTimeout System properties before signing in, and the
 * After method clears them again.
 */
package com.pelvevia.ideosso.cas.client.filter;

import static com.pelvevia.ideosso.cas.ExampleHarness.APP;
import static com.pelvevia.ideosso.cas.ExampleHarness.SSO;
import static com.pelvevia.ideosso.cas.ExampleHarness.find;
import static com.pelvevia.ideosso.cas.ExampleHarness.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvevia.ideosso.cas.ExampleHarness;
import com.pelvevia.ideosso.cas.ExampleHarness.Browser;
import com.pelvevia.ideosso.cas.client.DeleteGrantorReceipt;
import com.pelvevia.ideosso.cas.client.InformationReceipt;
import com.pelvevia.ideosso.cas.client.KeepGrantorAliveReceipt;

import edu.yale.its.tp.cas.client.CASReceipt;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

/**
 * The CAS 2 filters as the example's /v2 and /v2validate paths wire them, against the stand-in.
 */
public class CasFiltersEndToEndTest {

	/**
	 * Session key under which the v2 CAS filter keeps its CASReceipt.
	 */
	private static final String RECEIPT = "edu.yale.its.tp.cas.client.filter.receipt";

	/**
	 * Without this, a short tolerance or TGT timeout set by one test would carry over and shorten
	 * the sessions of later tests.
	 */
	@After
	public void defaults() {
		System.clearProperty("ideosso.tolerance");
		System.clearProperty("ideosso.tgtTimeout");
	}

	@Test
	public void casFilterSignsInThroughTheServer() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.open(APP + "/v2/");
		// An anonymous request is sent straight to the login page, with the page's own URL,
		// URL-encoded, as the service.
		assertEquals(302, b.status);
		assertEquals(SSO + "/login?service=" + URLEncoder.encode(APP + "/v2/", "UTF-8"), b.location);

		// signIn follows the redirects, submits the login form and follows the ticket redirect
		// back, so status and page are those of the protected page.
		String page = b.signIn(APP + "/v2/", "jdupont", "secret");
		assertEquals(200, b.status);
		assertEquals("jdupont", find("id=\"remoteUser\">(\\w+)<", page));
		CASReceipt receipt = (CASReceipt) session(b).getAttribute(RECEIPT);
		assertEquals("jdupont", receipt.getUserName());
		// A PGT IOU in the receipt shows that the validation also granted a proxy granting ticket.
		assertTrue(receipt.getPgtIou().startsWith("PGTIOU-"));
	}

	@Test
	public void validationErrorsStopTheRequest() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		// The first request creates the session. The test relies on the server refusing ticket
		// ST-used, which must give a 500 with no page content.
		b.open(APP + "/v2/");
		String page = b.open(APP + "/v2/?ticket=ST-used");
		assertEquals(500, b.status);
		assertFalse(page.contains("remoteUser"));
		// No user was kept after the failed validation, so the session is still sent to login.
		b.open(APP + "/v2/");
		assertEquals(302, b.status);
		assertTrue(b.location.startsWith(SSO + "/login"));

		b = new Browser();
		// The same check on /v2validate, which validates a ticket given in the request.
		b.open(APP + "/v2validate/");
		page = b.open(APP + "/v2validate/?ticket=ST-used");
		assertEquals(500, b.status);
		assertFalse(page.contains("remoteUser"));
	}

	/** A session attribute whose property the page cannot read: the page fails. */
	public static final class FailingBean {
		/**
		 * Counts getValue calls so the test can tell how many times the page ran in one request.
		 */
		static int calls;

		public String getValue() {
			calls++;
			throw new IllegalStateException("the page fails");
		}
	}

	@Test
	public void aFailingPageRunsOnceAndLeavesTheFiltersOn() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "jdupont", "secret");
		// Set directly on the server-side session, so that the page fails on the next request
		// whichever path is used.
		session(b).setAttribute("failing", new FailingBean());
		for (String path : Arrays.asList("/v2/", "/v2validate/")) {
			FailingBean.calls = 0;
			b.open(APP + path);
			assertEquals(500, b.status);
			// One call per request shows that the failing page ran once, with no filter running it
			// a second time.
			assertEquals(path, 1, FailingBean.calls);
		}
		// Once the attribute is removed, the same session shows the user again: the failures left
		// the filters' session state intact.
		session(b).removeAttribute("failing");
		assertEquals("jdupont", find("id=\"remoteUser\">(\\w+)<", b.open(APP + "/v2/")));
	}

	@Test
	public void casValidateFilterValidatesAGivenTicket() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "mmartin", "secret2");
		// The SSO session opened by signing in on /v2/ lets login redirect straight to
		// /v2validate/ with a ticket, without showing a form.
		b.open(SSO + "/login?service=" + URLEncoder.encode(APP + "/v2validate/", "UTF-8"));
		String page = b.get(b.location);
		assertEquals("mmartin", find("id=\"remoteUser\">(\\w+)<", page));
		assertEquals("mmartin", ((CASReceipt) session(b).getAttribute(RECEIPT)).getUserName());
	}

	@Test
	public void keepGrantorAliveRenewsAfterToleranceAndOnCheck() throws Exception {
		ExampleHarness.start();
		// The test relies on a 900 ms tolerance keeping the same expire ticket for an immediate
		// request and renewing it 400 ms later.
		System.setProperty("ideosso.tolerance", "900");
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "jdupont", "secret");
		HttpSession session = session(b);
		String first = expireTicket(session);
		assertTrue(first.startsWith("ET-"));
		b.open(APP + "/v2/");
		assertEquals(first, expireTicket(session));

		Thread.sleep(400);
		b.open(APP + "/v2/");
		String renewed = expireTicket(session);
		assertFalse(first.equals(renewed));

		// With a long tolerance, time alone would not renew the ticket, so a new expire ticket
		// here shows that casaction=check forces a keep-alive call.
		System.setProperty("ideosso.tolerance", "600000");
		b.open(APP + "/v2/?casaction=check");
		assertFalse(renewed.equals(expireTicket(session)));
	}

	@Test
	public void keepGrantorAliveRefusalInvalidatesAndReloads() throws Exception {
		ExampleHarness.start();
		// A 1000 ms TGT timeout and a 1100 ms wait make the server refuse the keep-alive.
		System.setProperty("ideosso.tgtTimeout", "1000");
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "jdupont", "secret");
		HttpSession session = session(b);
		Thread.sleep(1100);
		b.open(APP + "/v2/?casaction=check");
		// The refusal invalidates the session and redirects the browser to the same URL so the
		// page reloads.
		assertEquals(302, b.status);
		assertEquals(APP + "/v2/?casaction=check", b.location);
		assertNull(session(b));
	}

	@Test
	public void refusalsWithRedirectUrlKeepingTheSession() throws Exception {
		// Restarts with three changes: refusals redirect to /bye, refusals keep the session, and
		// the information URL points to a service that does not exist.
		ExampleHarness.start("KeepGrantorAliveFilter/" + KeepGrantorAliveFilter.REDIRECT_TO_URL + "=" + APP + "/bye",
				"KeepGrantorAliveFilter/" + KeepGrantorAliveFilter.INVALIDATE_SESSION_PARAM + "=false",
				"InformationFilter/" + InformationFilter.USER_INFORMATION_URL_INIT_PARAM + "=" + SSO + "/noSuchService");
		System.setProperty("ideosso.tgtTimeout", "1000");
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "jdupont", "secret");
		HttpSession session = session(b);
		// With an unknown information service, sign-in still succeeds, but it records an error
		// flag instead of a receipt.
		assertEquals("true", session.getAttribute(InformationFilter.INFORMATION_FILTER_ERROR));
		assertNull(session.getAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT));

		Thread.sleep(1100);
		b.open(APP + "/v2/?casaction=check");
		assertEquals(302, b.status);
		assertEquals(APP + "/bye", b.location);
		// The session survives the refusal as the same object, with the error flag set and the CAS
		// receipt kept.
		assertSame(session, session(b));
		assertEquals("true", session.getAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_ERROR));
		assertNotNull(session.getAttribute(RECEIPT));
	}

	@Test
	public void informationReceiptHoldsTheServersProperties() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "jdupont", "secret");
		InformationReceipt receipt = (InformationReceipt) session(b).getAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT);
		assertEquals("jdupont", receipt.getUserName());
		// The PROPERTY_NAME constants give the server's property names. The two mails come back as
		// a Set.
		assertEquals("Jean", receipt.getUserInformations().get(InformationReceipt.PROPERTY_NAME.AUTH_FIRSTNAME.getName()));
		assertEquals(new HashSet<String>(Arrays.asList("jean.dupont@example.org", "jdupont@example.org")),
				receipt.getUserInformations().get(InformationReceipt.PROPERTY_NAME.PERSONNE_MAILS.getName()));
	}

	@Test
	public void logoutDeletesTheGrantorAndEndsTheSessionOnTheNextCheck() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v2/", "jdupont", "secret");
		HttpSession session = session(b);
		// casaction=logout answers 200 and stores a DeleteGrantorReceipt in the session.
		b.open(APP + "/v2/?casaction=logout");
		assertEquals(200, b.status);
		assertTrue(session.getAttribute(DeleteGrantorFilter.DELETEGRANTOR_FILTER_RECEIPT) instanceof DeleteGrantorReceipt);

		b.open(SSO + "/login?service=" + URLEncoder.encode(APP + "/v2/", "UTF-8"));
		// Login now shows its form (200) instead of redirecting with a ticket, which shows that
		// the grantor ticket was deleted on the server.
		assertEquals("the grantor ticket has ended", 200, b.status);

		// The next request finds the grantor gone, so the session is invalidated and the browser
		// is sent back to /v2/.
		b.open(APP + "/v2/");
		assertEquals(302, b.status);
		assertEquals(APP + "/v2/", b.location);
		assertNull(session(b));
	}

	/**
	 * Reads the expire ticket from the keep-alive filter's receipt. If the session has no receipt,
	 * this throws NullPointerException.
	 */
	private static String expireTicket(HttpSession session) {
		return ((KeepGrantorAliveReceipt) session.getAttribute(KeepGrantorAliveFilter.KEEPGRANTORALIVE_FILTER_RECEIPT)).getExpireTicket();
	}
}
