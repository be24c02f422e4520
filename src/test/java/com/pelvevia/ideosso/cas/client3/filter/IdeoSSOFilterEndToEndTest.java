/*
 * End-to-end tests of IdeoSSOFilter wired on the example's /v3 path (login with service=) and
 * /v3saml path (login with TARGET=). Each test starts the web application through ExampleHarness,
 * possibly with changed IdeoSSOFilter init parameters, and signs a Browser in against the SSO
 * server. It then reads the Assertion that the filter stores in the session under
 * _const_cas_assertion_. Sign-ins on /v2 serve to open an SSO session or to obtain a PGT IOU for
 * proxy tickets. The After method clears the timing properties that some tests set.
 */
package com.pelvevia.ideosso.cas.client3.filter;

import static com.pelvevia.ideosso.cas.ExampleHarness.APP;
import static com.pelvevia.ideosso.cas.ExampleHarness.SSO;
import static com.pelvevia.ideosso.cas.ExampleHarness.find;
import static com.pelvevia.ideosso.cas.ExampleHarness.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvevia.ideosso.cas.ExampleHarness;
import com.pelvevia.ideosso.cas.ExampleHarness.Browser;
import com.pelvevia.ideosso.cas.client.KeepGrantorAliveReceipt;
import com.pelvevia.ideosso.cas.client3.authentication.AttributePrincipalUtils;
import com.pelvevia.ideosso.cas.client3.session.HashMapBackedSessionMappingStorage;
import com.pelvevia.ideosso.cas.client3.session.KeepGrantorAliveFilter;
import com.pelvevia.ideosso.cas.client3.session.OriginalHashMapBackedSessionMappingStorage;
import com.pelvevia.ideosso.cas.client3.session.SingleSignOutFilter;

import edu.yale.its.tp.cas.client.CASReceipt;
import edu.yale.its.tp.cas.proxy.ProxyTicketReceptor;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.junit.After;
import org.junit.Test;

/**
 * IdeoSSOFilter as the example's /v3 and /v3saml paths wire it, against the stand-in.
 */
public class IdeoSSOFilterEndToEndTest {

	/**
	 * Session key of the assertion. principal throws NullPointerException when the browser has no
	 * session or the session has no assertion.
	 */
	private static final String ASSERTION = "_const_cas_assertion_";

	@After
	public void defaults() {
		System.clearProperty("ideosso.tolerance");
		System.clearProperty("ideosso.tgtTimeout");
	}

	private static AttributePrincipal principal(Browser b) {
		return ((Assertion) session(b).getAttribute(ASSERTION)).getPrincipal();
	}

	@Test
	public void casValidationGivesUserAndAttributes() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.open(APP + "/v3/");
		assertEquals(302, b.status);
		// The check uses startsWith because the login URL may carry more after the service
		// parameter.
		assertTrue(b.location.startsWith(SSO + "/login?service=" + URLEncoder.encode(APP + "/v3/", "UTF-8")));

		String page = b.signIn(APP + "/v3/", "jdupont", "secret");
		assertEquals("jdupont", find("id=\"remoteUser\">(\\w+)<", page));
		assertEquals("Jean", principal(b).getAttributes().get("firstname"));
		// A single-valued attribute comes back as a String, and the two mails as a List in the
		// order the server sent them.
		assertEquals(Arrays.asList("jean.dupont@example.org", "jdupont@example.org"), principal(b).getAttributes().get("Personne.mail"));
	}

	@Test
	public void attributePrincipalUtilsUnwrapsSingleValues() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v3saml/", "jdupont", "secret");
		// On the SAML path, getAttribute gives the single first name unwrapped and leaves the two
		// mails as a List of size 2.
		assertEquals("Jean", AttributePrincipalUtils.getAttribute(principal(b), "firstname"));
		assertEquals(2, ((List<?>) AttributePrincipalUtils.getAttribute(principal(b), "Personne.mail")).size());
	}

	@Test
	public void proxyTicketsNeedAcceptAnyProxy() throws Exception {
		ExampleHarness.start();
		Browser proxy = new Browser();
		// Signing in on /v2 gives a CASReceipt with a PGT IOU, which ProxyTicketReceptor exchanges
		// for proxy tickets for /v3/.
		proxy.signIn(APP + "/v2/", "mmartin", "secret2");
		String pgtIou = ((CASReceipt) session(proxy).getAttribute("edu.yale.its.tp.cas.client.filter.receipt")).getPgtIou();

		Browser b = new Browser();
		b.open(APP + "/v3/?ticket=" + ProxyTicketReceptor.getProxyTicket(pgtIou, APP + "/v3/"));
		// With the default settings, a proxy ticket is refused with 403.
		assertEquals(403, b.status);

		// After a restart with acceptAnyProxy=true, a new proxy ticket from the same PGT IOU signs
		// mmartin in, with attributes.
		ExampleHarness.start("IdeoSSOFilter/acceptAnyProxy=true");
		b = new Browser();
		String page = b.open(APP + "/v3/?ticket=" + ProxyTicketReceptor.getProxyTicket(pgtIou, APP + "/v3/"));
		assertEquals("mmartin", find("id=\"remoteUser\">(\\w+)<", page));
		assertEquals("Marie", principal(b).getAttributes().get("firstname"));
	}

	@Test
	public void samlValidationGivesUserAndAttributes() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.open(APP + "/v3saml/");
		// The SAML path sends its URL to login as TARGET rather than service.
		assertTrue(b.location.startsWith(SSO + "/login?TARGET="));
		String page = b.signIn(APP + "/v3saml/", "mmartin", "secret2");
		assertEquals("mmartin", find("id=\"remoteUser\">(\\w+)<", page));
		assertEquals("marie.martin@example.org", principal(b).getAttributes().get("Personne.mail"));
	}

	@Test
	public void disabledRequestUriRunsNoFilter() throws Exception {
		// disableForRequestURI is a pattern of request URIs: a matching page answers 200 without
		// creating any session, while /v3/ still redirects to login.
		ExampleHarness.start("IdeoSSOFilter/disableForRequestURI=/v3/public/.*");
		Browser b = new Browser();
		b.open(APP + "/v3/public/page");
		assertEquals(200, b.status);
		assertNull(session(b));
		b.open(APP + "/v3/");
		assertEquals(302, b.status);
		// A path that reaches the public prefix only through .. is not treated as public.
		b.open(APP + "/v3/public/../page");
		assertEquals(302, b.status);
	}

	@Test
	public void keepGrantorAliveReceiptAndRefusal() throws Exception {
		// Synchronous keep-alive with a shared receipt: the receipt is placed among the
		// assertion's attributes and, as the same object, in its own session attribute.
		ExampleHarness.start("IdeoSSOFilter/doAsynchronousKeepGrantorAlive=false", "IdeoSSOFilter/shareKeepGrantorAliveReceipt=true");
		System.setProperty("ideosso.tolerance", "900");
		System.setProperty("ideosso.tgtTimeout", "1500");
		Browser b = new Browser();
		b.signIn(APP + "/v3/", "jdupont", "secret");
		HttpSession session = session(b);
		KeepGrantorAliveReceipt receipt = (KeepGrantorAliveReceipt) ((Assertion) session.getAttribute(ASSERTION)).getAttributes().get("keepGrantorAliveReceipt");
		assertTrue(receipt.getExpireTicket().startsWith("ET-"));
		assertSame(receipt, session.getAttribute(KeepGrantorAliveFilter.CONST_CAS_SHARED_KEEP_GRANTOR_ALIVE_RECEIPT));

		// The 1600 ms wait passes the 1500 ms TGT timeout, so the keep-alive is refused, the
		// session ends and the browser is sent to login.
		Thread.sleep(1600);
		b.open(APP + "/v3/");
		assertEquals(302, b.status);
		assertTrue(b.location.startsWith(SSO + "/login"));
		assertNull(session(b));

		// without a session, the assertion comes in a request attribute
		ExampleHarness.start("IdeoSSOFilter/doAsynchronousKeepGrantorAlive=false", "IdeoSSOFilter/shareKeepGrantorAliveReceipt=true",
				"IdeoSSOFilter/useSession=false");
		b.signIn(APP + "/v2/", "jdupont", "secret");
		b.open(SSO + "/login?service=" + URLEncoder.encode(APP + "/v3/", "UTF-8"));
		// A fresh Browser without cookies follows the ticket URL and still gets the protected
		// page.
		String page = new Browser().open(b.location);
		assertTrue(page, page.contains("id=\"remoteUser\""));
	}

	@Test
	public void serverLogoutEndsTheSessionOnItsNextRequest() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v3/", "jdupont", "secret");
		HttpSession session = session(b);
		// Server logout, reached through the browser's redirects, marks the session, keeps the
		// assertion as the previous one and removes the current one, but leaves the session alive.
		b.get(SSO + "/logout");
		assertEquals(Boolean.TRUE, session.getAttribute(SingleSignOutFilter.CONST_CAS_LOGOUT_OF_SESSION));
		assertNotNull(session.getAttribute(SingleSignOutFilter.CONST_CAS_PREVIOUS_ASSERTION));
		assertNull(session.getAttribute(ASSERTION));

		// The marked session ends on its next request, which is sent to login.
		b.open(APP + "/v3/");
		assertEquals(302, b.status);
		assertNull(session(b));

		// With invalidateSessionOnPostLogout=true, the session is gone as soon as the server
		// logout is done.
		ExampleHarness.start("IdeoSSOFilter/invalidateSessionOnPostLogout=true");
		b = new Browser();
		b.signIn(APP + "/v3/", "jdupont", "secret");
		b.get(SSO + "/logout");
		assertNull(session(b));
	}

	@Test
	public void logoutAndLockActions() throws Exception {
		ExampleHarness.start();
		Browser b = new Browser();
		b.signIn(APP + "/v3/", "jdupont", "secret");
		String page = b.open(APP + "/v3/?a=1&casaction=logout");
		assertEquals(200, b.status);
		// The logout page links to server logout with the full request URL, query included and &
		// escaped as &amp;, as the redirect.
		assertTrue(page, page.contains("href='" + SSO + "/logout?redirect=" + APP + "/v3/?a=1&amp;casaction=logout'"));
		// Following that link ends the session and lands on login.
		b.get(SSO + "/logout?redirect=" + URLEncoder.encode(APP + "/v3/?a=1&casaction=logout", "UTF-8"));
		assertTrue(b.url.startsWith(SSO + "/login"));
		assertNull(session(b));

		b.signIn(APP + "/v3/", "jdupont", "secret");
		HttpSession session = session(b);
		// casaction=lock also links to server logout, but afterwards the same session remains,
		// holding only the previous assertion.
		page = b.open(APP + "/v3/?casaction=lock");
		assertTrue(page.contains(SSO + "/logout?redirect="));
		b.get(SSO + "/logout?redirect=" + URLEncoder.encode(APP + "/v3/?casaction=lock", "UTF-8"));
		assertTrue(b.url.startsWith(SSO + "/login"));
		assertSame(session, session(b));
		assertNotNull(session.getAttribute(SingleSignOutFilter.CONST_CAS_PREVIOUS_ASSERTION));
		assertNull(session.getAttribute(ASSERTION));
	}

	@Test
	public void aNewTicketReplacesTheSessionsMappingInBothStorages() throws Exception {
		// The test runs once for each storage class, set on both filters. The storage that
		// SingleSignOutFilter reports must be of exactly that class.
		for (Class<?> storage : Arrays.asList(HashMapBackedSessionMappingStorage.class, OriginalHashMapBackedSessionMappingStorage.class)) {
			ExampleHarness.start("IdeoSSOFilter/sessionMappingStorageClassName=" + storage.getName(),
					"IdeoSSOSamlFilter/sessionMappingStorageClassName=" + storage.getName());
			assertSame(storage, SingleSignOutFilter.getSessionMappingStorage().getClass());
			Browser b = new Browser();
			b.signIn(APP + "/v3/", "jdupont", "secret");
			String first = find("ticket=(ST-\\w+)", b.url);
			// Through the SSO session, login redirects with a second ticket for the same
			// application session.
			b.open(SSO + "/login?service=" + URLEncoder.encode(APP + "/v3/", "UTF-8"));
			b.open(b.location);
			String second = find("ticket=(ST-\\w+)", b.url);
			HttpSession session = session(b);

			// A logout request for the first ticket leaves the session unmarked, while one for the
			// second marks it. This shows the new ticket replaced the session's old mapping.
			postLogoutRequest(first);
			assertNull(session.getAttribute(SingleSignOutFilter.CONST_CAS_LOGOUT_OF_SESSION));
			postLogoutRequest(second);
			assertEquals(Boolean.TRUE, session.getAttribute(SingleSignOutFilter.CONST_CAS_LOGOUT_OF_SESSION));
		}
	}

	/** What the server posts to a service when the sign-in that gave it this ticket ends. */
	private static void postLogoutRequest(String ticket) throws Exception {
		// Posts a SAML 2.0 LogoutRequest whose SessionIndex is the service ticket, from a fresh
		// Browser that does not carry the user's cookies.
		new Browser().open("POST", APP + "/v3/", "logoutRequest=" + URLEncoder.encode(
				"<samlp:LogoutRequest xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='LR-1' Version='2.0'>"
				+ "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>", "UTF-8"));
	}
}
