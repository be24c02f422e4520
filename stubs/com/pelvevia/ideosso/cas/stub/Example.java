/*
 * Starts the example, not part of the library: the IdeoSSO stand-in (IdeoSSOServerStub) on
 * https://localhost:8443/ideosso and the example web application (example/, its WEB-INF/web.xml)
 * in Jetty 9.4 on http://localhost:{example.port, 8080}.
 */
package com.pelvevia.ideosso.cas.stub;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public final class Example {

	private Example() {
	}

	public static void main(final String[] args) throws Exception {
		IdeoSSOServerStub.start();
		final Server jetty = jetty(webApp());
		jetty.start();
		System.out.println("Example on http://localhost:" + Integer.getInteger("example.port", 8080)
				+ "/v2/, /v2validate/, /v3/, /v3saml/; users in stubs/users.properties");
		jetty.join();
	}

	/** The example web application, with JSP, its classes from the class path. */
	public static WebAppContext webApp() {
		final WebAppContext webApp = new WebAppContext("example", "/");
		webApp.setParentLoaderPriority(true);
		webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		return webApp;
	}

	/** A Jetty server for the web application, with the annotation scan that starts JSP. */
	public static Server jetty(final WebAppContext webApp) {
		final Server jetty = new Server(Integer.getInteger("example.port", 8080));
		Configuration.ClassList.setServerDefault(jetty).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		jetty.setHandler(webApp);
		return jetty;
	}
}
