/*
 * STAND-IN for the IdeoSSO server, a CAS server with extra services. It is not that server: it is a
 * small HTTPS server for the example and the tests, that keeps its tickets in memory, signs in the
 * users of stubs/users.properties and answers the services that this library's filters call.
 */
package com.pelvevia.ideosso.cas.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jasig.cas.client.util.XmlUtils;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;

/**
 * Serves https://localhost:{ideosso.port, 8443}/ideosso. System properties: ideosso.tolerance (the
 * keep-alive tolerance in milliseconds, read on each call), ideosso.tgtTimeout (the life of a
 * ticket granting ticket, in milliseconds), ideosso.keystore and ideosso.users (the files).
 */
public final class IdeoSSOServerStub {

	private static final String CAS = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>";

	private static final String CAS_END = "</cas:serviceResponse>";

	private static final String TGT_COOKIE = "CASTGC";

	/** A sign-in: its user, its end, and the service tickets given from it (for the logout). */
	private static final class Tgt {
		final String user;
		volatile long expires;
		volatile boolean ended;
		final Map<String, String> serviceByTicket = new ConcurrentHashMap<String, String>();

		Tgt(final String user) {
			this.user = user;
			extend();
		}

		void extend() {
			this.expires = System.currentTimeMillis() + Long.getLong("ideosso.tgtTimeout", 7200000L);
		}

		boolean live() {
			return !ended && System.currentTimeMillis() < expires;
		}
	}

	/** A service or proxy ticket: good once, for its service; proxyUrl is set for a proxy ticket. */
	private static final class Ticket {
		final Tgt tgt;
		final String service;
		final String proxyUrl;

		Ticket(final Tgt tgt, final String service, final String proxyUrl) {
			this.tgt = tgt;
			this.service = service;
			this.proxyUrl = proxyUrl;
		}
	}

	/** A proxy granting ticket and the callback URL it was sent to. */
	private static final class Pgt {
		final Tgt tgt;
		final String url;

		Pgt(final Tgt tgt, final String url) {
			this.tgt = tgt;
			this.url = url;
		}
	}

	private final Map<String, Tgt> tgts = new ConcurrentHashMap<String, Tgt>();
	private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
	private final Map<String, Pgt> pgts = new ConcurrentHashMap<String, Pgt>();
	private final Map<String, Tgt> expireTickets = new ConcurrentHashMap<String, Tgt>();
	private final Properties users = new Properties();
	private HttpsServer server;

	/**
	 * Starts the stand-in.
	 */
	public static IdeoSSOServerStub start() throws Exception {
		final IdeoSSOServerStub stub = new IdeoSSOServerStub();
		final char[] password = "changeit".toCharArray();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("ideosso.keystore", "stubs/localhost.p12"))) {
			keyStore.load(in, password);
		}
		try (InputStream in = new FileInputStream(System.getProperty("ideosso.users", "stubs/users.properties"))) {
			stub.users.load(new InputStreamReader(in, "UTF-8"));
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		stub.server = HttpsServer.create(new InetSocketAddress("localhost", Integer.getInteger("ideosso.port", 8443)), 0);
		stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		stub.server.setExecutor(Executors.newCachedThreadPool());
		stub.server.createContext("/ideosso/", stub::handle);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange ex) throws IOException {
		try {
			final Map<String, String> p = params(ex);
			final String path = ex.getRequestURI().getPath().substring("/ideosso/".length());
			if ("login".equals(path)) {
				login(ex, p);
			} else if ("serviceValidate".equals(path) || "proxyValidate".equals(path)) {
				send(ex, 200, "text/xml", validate(p, "proxyValidate".equals(path)));
			} else if ("proxy".equals(path)) {
				send(ex, 200, "text/xml", proxy(p));
			} else if ("samlValidate".equals(path)) {
				send(ex, 200, "text/xml", samlValidate(p));
			} else if ("keepGrantorAlive".equals(path)) {
				send(ex, 200, "text/xml", keepGrantorAlive(p));
			} else if ("deleteGrantor".equals(path)) {
				send(ex, 200, "text/xml", deleteGrantor(p));
			} else if ("userInformation".equals(path)) {
				send(ex, 200, "text/xml", userInformation(p));
			} else if ("logout".equals(path)) {
				logout(ex, p);
			} else {
				send(ex, 404, "text/plain", "unknown service " + path);
			}
		} catch (final Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ------ sign-in and logout ------

	private void login(final HttpExchange ex, final Map<String, String> p) throws IOException {
		final boolean saml = p.containsKey("TARGET");
		final String service = saml ? p.get("TARGET") : p.get("service");
		// Neither renew nor gateway is read here. A live CASTGC cookie always gives a ticket
		// without asking again, and a browser with no sign-in always gets the form. A CAS server
		// asks for the password again when renew is set, and with gateway it sends the browser
		// back to the service without a ticket.
		Tgt tgt = liveTgt(ex);
		String error = null;
		if ("POST".equals(ex.getRequestMethod())) {
			final String user = p.get("username");
			final String[] entry = user == null ? null : entry(user);
			// The form is accepted without the one-use login ticket (lt) that the CAS login form
			// carries and that a CAS server checks.
			if (entry == null || !entry[0].equals(p.get("password"))) {
				error = "Wrong user name or password.";
			} else {
				tgt = new Tgt(user);
				final String id = newId("TGT");
				tgts.put(id, tgt);
				ex.getResponseHeaders().add("Set-Cookie", TGT_COOKIE + "=" + id + "; Path=/ideosso; Secure; HttpOnly");
			}
		}
		if (tgt == null) {
			send(ex, 200, "text/html", "<html><body><h1>IdeoSSO stand-in</h1>"
					+ (error == null ? "" : "<p class='error'>" + error + "</p>")
					+ "<form method='post' action='login'><input type='hidden' name='" + (saml ? "TARGET" : "service")
					+ "' value='" + html(service == null ? "" : service) + "'/>"
					+ "User name <input name='username'/> Password <input type='password' name='password'/>"
					+ "<input type='submit' value='Sign in'/></form></body></html>");
		} else if (service == null || service.isEmpty()) {
			send(ex, 200, "text/html", "<html><body>Signed in as " + html(tgt.user) + "</body></html>");
		} else {
			final String ticket = newId("ST");
			// A service ticket here lasts until it is used or its sign-in ends, with no time limit
			// of its own, while a CAS server also lets an unused service ticket expire after a
			// short time.
			tickets.put(ticket, new Ticket(tgt, service, null));
			tgt.serviceByTicket.put(ticket, withoutSessionId(service));
			redirect(ex, service + (service.indexOf('?') < 0 ? '?' : '&') + (saml ? "SAMLart=" : "ticket=") + ticket);
		}
	}

	private void logout(final HttpExchange ex, final Map<String, String> p) throws IOException {
		final Tgt tgt = liveTgt(ex);
		if (tgt != null) {
			tgt.ended = true;
			for (final Map.Entry<String, String> e : tgt.serviceByTicket.entrySet()) {
				notifyLogout(tgt.user, e.getKey(), e.getValue());
			}
		}
		ex.getResponseHeaders().add("Set-Cookie", TGT_COOKIE + "=; Path=/ideosso; Max-Age=0");
		if (p.get("redirect") != null) {
			redirect(ex, p.get("redirect"));
		} else {
			send(ex, 200, "text/html", "<html><body>Logged out.</body></html>");
		}
	}

	/** Posts the SAML logoutRequest of a service ticket to its service. */
	private void notifyLogout(final String user, final String ticket, final String service) {
		final String request = "<samlp:LogoutRequest xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'"
				+ " xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='" + newId("LR") + "' Version='2.0' IssueInstant='"
				+ org.jasig.cas.client.util.CommonUtils.formatForUtcTime(new Date()) + "'><saml:NameID>" + html(user)
				+ "</saml:NameID><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(service).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(("logoutRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes("UTF-8"));
			}
			c.getResponseCode();
			c.disconnect();
		} catch (final IOException e) {
			// the service is gone: nothing to log out there
		}
	}

	// ------ CAS 2.0 ------

	private String validate(final Map<String, String> p, final boolean proxies) throws IOException {
		final Ticket t = p.get("ticket") == null ? null : tickets.remove(p.get("ticket"));
		final String failure = check(t, p.get("service"));
		// Every failure here carries the code INVALID_TICKET, including a missing ticket or a
		// service that does not match. The CAS protocol gives INVALID_REQUEST for missing
		// parameters and INVALID_SERVICE for a mismatched service. renew is not read here either.
		if (failure != null || (!proxies && t.proxyUrl != null)) {
			return CAS + "<cas:authenticationFailure code='INVALID_TICKET'>"
					+ (failure != null ? failure : "a proxy ticket needs proxyValidate") + "</cas:authenticationFailure>" + CAS_END;
		}
		final StringBuilder sb = new StringBuilder(CAS).append("<cas:authenticationSuccess><cas:user>").append(html(t.tgt.user)).append("</cas:user>");
		final String pgtUrl = p.get("pgtUrl");
		// Any pgtUrl scheme is called back here, plain http included, while the CAS protocol
		// requires the proxy callback URL to be HTTPS.
		if (pgtUrl != null && !pgtUrl.isEmpty()) {
			final String pgt = newId("PGT");
			final String iou = newId("PGTIOU");
			if (callback(pgtUrl + (pgtUrl.indexOf('?') < 0 ? '?' : '&') + "pgtId=" + pgt + "&pgtIou=" + iou)) {
				pgts.put(pgt, new Pgt(t.tgt, pgtUrl));
				sb.append("<cas:proxyGrantingTicket>").append(iou).append("</cas:proxyGrantingTicket>");
			}
		}
		if (t.proxyUrl != null) {
			sb.append("<cas:proxies><cas:proxy>").append(html(t.proxyUrl)).append("</cas:proxy></cas:proxies>");
		}
		sb.append("<cas:attributes>");
		for (final Map.Entry<String, List<String>> a : attributes(t.tgt).entrySet()) {
			for (final String value : a.getValue()) {
				sb.append("<cas:").append(a.getKey()).append('>').append(html(value)).append("</cas:").append(a.getKey()).append('>');
			}
		}
		return sb.append("</cas:attributes></cas:authenticationSuccess>").append(CAS_END).toString();
	}

	/** Gives the proxy granting ticket to the client's callback; true when it answered 200. */
	private static boolean callback(final String url) {
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			final boolean ok = c.getResponseCode() == 200;
			c.disconnect();
			return ok;
		} catch (final IOException e) {
			return false;
		}
	}

	private String proxy(final Map<String, String> p) {
		final Pgt pgt = p.get("pgt") == null ? null : pgts.get(p.get("pgt"));
		final String target = p.get("targetService");
		if (pgt == null || !pgt.tgt.live() || target == null) {
			return CAS + "<cas:proxyFailure code='BAD_PGT'>unknown or ended proxy granting ticket</cas:proxyFailure>" + CAS_END;
		}
		final String ticket = newId("PT");
		tickets.put(ticket, new Ticket(pgt.tgt, target, pgt.url));
		return CAS + "<cas:proxySuccess><cas:proxyTicket>" + ticket + "</cas:proxyTicket></cas:proxySuccess>" + CAS_END;
	}

	// ------ SAML 1.1 ------

	private String samlValidate(final Map<String, String> p) throws Exception {
		final String artifact = XmlUtils.getTextForElement(p.get(""), "AssertionArtifact");
		final Ticket t = artifact == null ? null : tickets.remove(artifact.trim());
		final String failure = check(t, p.get("TARGET"));
		final SAMLResponse response;
		if (failure != null) {
			response = new SAMLResponse(null, p.get("TARGET"), null, new SAMLException(SAMLException.REQUESTER, failure));
		} else {
			final SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(t.tgt.user, null, null),
					Collections.singleton(SAMLSubject.CONF_ARTIFACT), null, null);
			final List<SAMLAttribute> attributes = new ArrayList<SAMLAttribute>();
			for (final Map.Entry<String, List<String>> a : attributes(t.tgt).entrySet()) {
				attributes.add(new SAMLAttribute(a.getKey(), "http://www.ja-sig.org/products/cas/", null, 0, a.getValue()));
			}
			final long now = System.currentTimeMillis();
			final SAMLAssertion assertion = new SAMLAssertion("localhost", new Date(now - 30000), new Date(now + 30000), null, null,
					Arrays.asList(new SAMLAuthenticationStatement(subject, SAMLAuthenticationStatement.AuthenticationMethod_Password,
							new Date(now), null, null, null), new SAMLAttributeStatement((SAMLSubject) subject.clone(), attributes)));
			response = new SAMLResponse(null, p.get("TARGET"), Collections.singleton(assertion), null);
		}
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Header/><SOAP-ENV:Body>"
				+ response.toString().replaceFirst("^<\\?xml[^>]*>", "") + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	// ------ IdeoSSO services ------

	private String keepGrantorAlive(final Map<String, String> p) {
		final Tgt tgt;
		if (p.get("ticket") != null) {
			final Ticket t = tickets.remove(p.get("ticket"));
			tgt = check(t, p.get("service")) == null ? t.tgt : null;
		} else {
			tgt = p.get("egt") == null ? null : expireTickets.get(p.get("egt"));
		}
		if (tgt == null || !tgt.live()) {
			return CAS + "<cas:keepGrantorAliveFailure code='INVALID_TICKET'>unknown ticket or ended sign-in</cas:keepGrantorAliveFailure>" + CAS_END;
		}
		tgt.extend();
		return CAS + "<cas:keepGrantorAliveSuccess><cas:keepGrantorAliveTolerance>" + Long.getLong("ideosso.tolerance", 60000L)
				+ "</cas:keepGrantorAliveTolerance><cas:expireTicket>" + newExpireTicket(tgt) + "</cas:expireTicket></cas:keepGrantorAliveSuccess>" + CAS_END;
	}

	private String deleteGrantor(final Map<String, String> p) {
		final Ticket t = p.get("ticket") == null ? null : tickets.remove(p.get("ticket"));
		final String failure = check(t, p.get("service"));
		if (failure != null) {
			return CAS + "<cas:deleteGrantorFailure code='INVALID_TICKET'>" + failure + "</cas:deleteGrantorFailure>" + CAS_END;
		}
		t.tgt.ended = true;
		return CAS + "<cas:deleteGrantorSuccess/>" + CAS_END;
	}

	private String userInformation(final Map<String, String> p) {
		final Ticket t = p.get("ticket") == null ? null : tickets.remove(p.get("ticket"));
		String failure = check(t, p.get("service"));
		if (failure == null && !t.tgt.user.equals(p.get("user"))) {
			failure = "the ticket is not " + html(p.get("user")) + "'s";
		}
		if (failure != null) {
			return CAS + "<cas:informationFailure code='INVALID_USER'>" + failure + "</cas:informationFailure>" + CAS_END;
		}
		final StringBuilder sb = new StringBuilder(CAS).append("<cas:informationSuccess><cas:userInformation>");
		for (final Map.Entry<String, List<String>> a : userAttributes(t.tgt.user).entrySet()) {
			sb.append("<cas:property name='").append(a.getKey()).append("'>");
			if (a.getValue().size() == 1) {
				sb.append(html(a.getValue().get(0)));
			} else {
				for (final String value : a.getValue()) {
					sb.append("<cas:value>").append(html(value)).append("</cas:value>");
				}
			}
			sb.append("</cas:property>");
		}
		return sb.append("</cas:userInformation></cas:informationSuccess>").append(CAS_END).toString();
	}

	// ------ helpers ------

	/** Null when the ticket is known, its sign-in live and its service the given one; else why not. */
	private static String check(final Ticket t, final String service) {
		if (t == null || !t.tgt.live()) {
			return "unknown, used or ended ticket";
		}
		return withoutSessionId(t.service).equals(withoutSessionId(service)) ? null : "ticket not issued for service " + html(service);
	}

	/** A service without its ;jsessionid, which the client may add or drop between login and validation. */
	private static String withoutSessionId(final String service) {
		return service == null ? "" : service.replaceFirst(";jsessionid=[^?#]*", "");
	}

	/** password;first name;last name;mail[,mail...] of a user, or null. */
	private String[] entry(final String user) {
		final String line = users.getProperty(user);
		return line == null ? null : line.split(";", -1);
	}

	private Map<String, List<String>> userAttributes(final String user) {
		final String[] entry = entry(user);
		final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();
		attributes.put("username", Collections.singletonList(user));
		attributes.put("firstname", Collections.singletonList(entry[1]));
		attributes.put("lastname", Collections.singletonList(entry[2]));
		attributes.put("Personne.mail", Arrays.asList(entry[3].split(",")));
		return attributes;
	}

	/** The user's attributes and a keepGrantorAliveTicket for the sign-in. */
	private Map<String, List<String>> attributes(final Tgt tgt) {
		final Map<String, List<String>> attributes = userAttributes(tgt.user);
		attributes.put("keepGrantorAliveTicket", Collections.singletonList(newExpireTicket(tgt)));
		return attributes;
	}

	private String newExpireTicket(final Tgt tgt) {
		final String ticket = newId("ET");
		expireTickets.put(ticket, tgt);
		return ticket;
	}

	private static String newId(final String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().replace("-", "");
	}

	private Tgt liveTgt(final HttpExchange ex) {
		final String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (final String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith(TGT_COOKIE + "=")) {
					final Tgt tgt = tgts.get(cookie.substring(TGT_COOKIE.length() + 1));
					if (tgt != null && tgt.live()) {
						return tgt;
					}
				}
			}
		}
		return null;
	}

	/** Query and form parameters; any other request body is under the empty name. */
	private static Map<String, String> params(final HttpExchange ex) throws IOException {
		final Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		final String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(body.toString("UTF-8"), p);
		} else {
			p.put("", body.toString("UTF-8"));
		}
		return p;
	}

	private static void parse(final String encoded, final Map<String, String> p) throws IOException {
		if (encoded == null) {
			return;
		}
		for (final String pair : encoded.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String html(final String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static void redirect(final HttpExchange ex, final String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/plain", "");
	}

	private static void send(final HttpExchange ex, final int status, final String type, final String body) throws IOException {
		final byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}
}
