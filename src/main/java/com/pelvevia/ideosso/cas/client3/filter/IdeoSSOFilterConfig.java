/*
 * Decorates a container FilterConfig so that the CAS client filters read each init parameter from
 * the container first, passed through StringPropertyReplacer unless disablePropertyReplacer is
 * "true", and otherwise from a table of defaults. The constructor fills that table, deriving the
 * login, URL-prefix, keep-grantor-alive and logout URLs from ideossoUrl. Static helpers build URLs
 * from @service, @hostname and @servletContextPath placeholders and find the context path on older
 * containers.
 */
package com.pelvevia.ideosso.cas.client3.filter;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.jasig.cas.client.util.CommonUtils;

public class IdeoSSOFilterConfig implements FilterConfig {

	public static final String PROTOCOL_SAML = "SAML";


	public static final String PROTOCOL_CAS = "CAS";


	private final FilterConfig filterConfig;


	/**
	 * Filled once in the constructor and consulted only when the wrapped config has no value.
	 */
	private final Map<String, String> defaultInitParameters;

	public IdeoSSOFilterConfig(FilterConfig filterconfig){
		this.filterConfig = filterconfig;
		defaultInitParameters = new HashMap<String, String>();
		defaultInitParameters.put("exceptionOnValidationFailure", "false");
		defaultInitParameters.put("acceptAnyProxy", "");
		defaultInitParameters.put("proxyReceptorUrl", "/receptor");
		defaultInitParameters.put("validationProtocol", PROTOCOL_CAS);
		defaultInitParameters.put("disableWrapPrincipal", "false");
		defaultInitParameters.put("disableSingleSignOut", "false");
		defaultInitParameters.put("disableKeepGrantorAlive", "false");
		defaultInitParameters.put("disableAuthentication", "false");
		defaultInitParameters.put("sendReferer","true");
		defaultInitParameters.put("redirectAfterValidation","false");
		defaultInitParameters.put("useSession","true");
        defaultInitParameters.put("redirectParameterName","redirect");
        defaultInitParameters.put("invalidateSessionOnLogout","true");
        defaultInitParameters.put("reloadServiceUrlOnLogout","false");
	
		
		String ideossoUrl = getInitParameterWithPropertyReplacer(filterConfig,
				"ideossoUrl");
		if(ideossoUrl!=null){
			defaultInitParameters.put("casServerLoginUrl", ideossoUrl
					.replaceAll("/$","" ) + "/login");
			defaultInitParameters.put("casServerUrlPrefix",  ideossoUrl
					.replaceAll("/$", ""));
            defaultInitParameters.put("keepGrantorAliveUrl",  ideossoUrl
            		.replaceAll("/$", "") + "/keepGrantorAlive");
            defaultInitParameters.put("casServerLogoutUrl",  ideossoUrl
            		.replaceAll("/$", "") + "/logout");
			
		}

	}
	

	public String getFilterName() {
		return filterConfig.getFilterName();
	}

	public String getInitParameter(final String paramName) {

		// A value present in the container config, even an empty one, wins over the default.
		String value = getInitParameterWithPropertyReplacer(filterConfig,
				paramName);
		if (value != null) {
			return value;
		}

		return defaultInitParameters.get(paramName);
	}

	/**
	 * Lists only the container's names, not the defaults, so callers enumerating names miss
	 * defaulted parameters.
	 */
	public Enumeration getInitParameterNames() {
		return filterConfig.getInitParameterNames();
	}

	public ServletContext getServletContext() {
		return filterConfig.getServletContext();
	}
    public static String constructUrl( final FilterConfig filterConfig,
            final String urlOrServerName,
            final String servletMapping ) {
        // Null or blank input is returned as is.
        if( CommonUtils.isBlank( urlOrServerName ) ) {
            return urlOrServerName;
        }

        final StringBuilder sb = new StringBuilder();

        // With "@service", the service parameter from the given config loses one trailing slash,
        // and the mapping follows after a single slash.
        if( "@service".equals( urlOrServerName ) ) {
            final String service = filterConfig.getInitParameter( "service" );
            sb.append( service.replaceAll("/$","") );
            sb.append( "/" );
            if( CommonUtils.isNotBlank( servletMapping ) ) {
                sb.append( servletMapping.replaceFirst( "^/", "" ) );
            }
        } else {
            String serverName = urlOrServerName;

            if( !( serverName.startsWith( "https://" ) || serverName.startsWith( "http://" ) ) ) {
                sb.append( "http://" );
            }

            final Pattern p = Pattern.compile( "^.*@hostname:?[0-9]*/?$" );
            final Matcher m = p.matcher( serverName );
            // The pattern is tested before placeholders are replaced, so only an address ending in
            // @hostname with an optional port and slash gets the context path appended.
            boolean addContextPath = m.matches();
            if( serverName.contains( "@hostname" ) ) {
                try {
                    final InetAddress localHost = InetAddress.getLocalHost();
                    final String hostName = localHost.getHostName();
                    serverName = serverName.replaceAll("@hostname", hostName );
                } catch( final UnknownHostException e ) {
                    throw new RuntimeException(e.getMessage(),e);
                }
            }
            // Here the context path goes where the placeholder stands, without its leading slash.
            if( serverName.contains( "@servletContextPath" ) ) {
                final String contextPath = getContextPath(filterConfig);
                serverName = serverName.replaceAll("@servletContextPath", contextPath.replaceFirst( "^/", "" )  );
            }
            if( addContextPath ) {
                final String contextPath = getContextPath(filterConfig);
                sb.append(serverName.replaceAll("/$", ""));
                sb.append( contextPath );
                sb.append( "/" );
            } else {
                sb.append(serverName);
            }

            if( CommonUtils.isNotBlank( servletMapping ) ) {
                sb.append( servletMapping.replaceFirst( "^/", "" ) );
            }
        }
        return sb.toString();
    }

    public static String getContextPath( final FilterConfig filterConfig ) {
        final ServletContext servletContext = filterConfig.getServletContext();

        // ServletContext.getContextPath exists only from Servlet 2.5 on; older containers raise
        // NoSuchMethodError at this call.
        try {
            return servletContext.getContextPath();
        } catch(final NoSuchMethodError e) {
            // servlet 2.4: ServletContext has no getContextPath
            final Class servletContextClass = servletContext.getClass();
            // Only the ApplicationContextFacade class named here is tried by reflection; any other
            // container gets the original error.
            if( "org.apache.catalina.core.ApplicationContextFacade".equals( servletContextClass.getName() ) ) {
                try {
                    final Method getContextPathMethod = servletContextClass.getMethod("getContextPath");
                    return (String) getContextPathMethod.invoke(servletContext,(Object[]) null );
                } catch (final Exception e1) {
                    throw new RuntimeException(e1.getMessage(),e1);
                }
            }
            // don't recognise servlet container, can't get context
            throw e;
        }
    }

    
    public static String getInitParameterWithPropertyReplacer(
			final FilterConfig filterConfig, final String paramName) {
		// Absent parameters return null without reading the disable switch.
		final String value = filterConfig.getInitParameter(paramName);

		if (value == null) {
			return null;
		}

		// The switch is read from the wrapped config directly, so it has no default and is not
		// itself replaced.
		final String disable = filterConfig
				.getInitParameter("disablePropertyReplacer");

		if ("true".equalsIgnoreCase(disable)) {
			return value;
		}

		return StringPropertyReplacer.replaceProperties(value);
	}

}
