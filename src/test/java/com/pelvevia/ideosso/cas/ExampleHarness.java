package com.pelvevia.ideosso.cas;

import com.pelvevia.ideosso.cas.stub.Example;
import com.pelvevia.ideosso.cas.stub.IdeoSSOServerStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the example as its README command does: the IdeoSSO stand-in and the example's web.xml in
 * Jetty, with some filter init parameters changed ("FilterName/param=value") when a test asks.
 */
public final class ExampleHarness {

	public static final String APP = "http://localhost:8080";

	public static final String SSO = "https://localhost:8443/ideosso";

	private static IdeoSSOServerStub stub;
	private static Server jetty;
	private static WebAppContext webApp;
	private static List<String> running;

	private ExampleHarness() {
	}

	/** Starts the example with these init parameters changed, unless it already runs so. */
	public static synchronized void start(final String... changes) throws Exception {
		if (stub == null) {
			stub = IdeoSSOServerStub.start();
		}
		if (Arrays.asList(changes).equals(running)) {
			return;
		}
		if (jetty != null) {
			jetty.stop();
		}
		webApp = Example.webApp();
		final WebAppContext app = webApp;
		webApp.addEventListener(new ServletContextListener() {
			public void contextInitialized(final ServletContextEvent event) {
				for (final String change : changes) {
					final int slash = change.indexOf('/');
					final int eq = change.indexOf('=');
					app.getServletHandler().getFilter(change.substring(0, slash))
							.setInitParameter(change.substring(slash + 1, eq), change.substring(eq + 1));
				}
			}

			public void contextDestroyed(final ServletContextEvent event) {
			}
		});
		jetty = Example.jetty(webApp);
		jetty.start();
		running = Arrays.asList(changes);
		// compiles the JSP page now, not in the middle of a timed test
		new Browser().open(APP + "/v2validate/");
	}

	/** The server side of a browser's session, or null when it has none or it ended. */
	public static HttpSession session(final Browser browser) {
		final String cookie = browser.cookies.get("JSESSIONID");
		return cookie == null ? null
				: webApp.getSessionHandler().getSession(webApp.getSessionHandler().getSessionIdManager().getId(cookie));
	}

	/** The first group of a pattern in a text, or null. */
	public static String find(final String regex, final String text) {
		final Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/** A browser: keeps its cookies, follows redirects on get and post. */
	public static final class Browser {
		final Map<String, String> cookies = new HashMap<String, String>();
		public int status;
		public String location;
		public String url;

		/** One request, without following a redirect; gives the body. */
		public String open(final String method, final String to, final String form) throws IOException {
			url = to;
			final HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			final StringBuilder cookie = new StringBuilder();
			for (final Map.Entry<String, String> e : cookies.entrySet()) {
				cookie.append(e.getKey()).append('=').append(e.getValue()).append("; ");
			}
			c.setRequestProperty("Cookie", cookie.toString());
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			for (final Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
				if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
					continue;
				}
				for (final String set : header.getValue()) {
					final String pair = set.split(";")[0];
					final String name = pair.substring(0, pair.indexOf('='));
					if (pair.endsWith("=") || set.contains("Max-Age=0")) {
						cookies.remove(name);
					} else {
						cookies.put(name, pair.substring(pair.indexOf('=') + 1));
					}
				}
			}
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				final byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			return body.toString("UTF-8");
		}

		public String open(final String to) throws IOException {
			return open("GET", to, null);
		}

		public String get(final String to) throws IOException {
			return follow(open(to));
		}

		public String post(final String to, final String form) throws IOException {
			return follow(open("POST", to, form));
		}

		private String follow(String body) throws IOException {
			while (location != null) {
				body = open(new URL(new URL(url), location).toString());
			}
			return body;
		}

		/** Opens a protected page, answers the stand-in's login form, and gives the page reached. */
		public String signIn(final String page, final String user, final String password) throws IOException {
			final String form = get(page);
			final Matcher hidden = Pattern.compile("type='hidden' name='(\\w+)' value='([^']*)'").matcher(form);
			if (!hidden.find()) {
				throw new IllegalStateException("no login form at " + url + ": " + form);
			}
			return post(SSO + "/login", "username=" + user + "&password=" + password + "&" + hidden.group(1) + "="
					+ URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
		}
	}
}
