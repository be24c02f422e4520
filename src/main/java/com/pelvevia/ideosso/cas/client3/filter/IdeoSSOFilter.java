/*
 * Runs a fixed series of CAS client filters as one servlet filter. init wraps the container
 * configuration in IdeoSSOFilterConfig for defaults, then creates, initialises and lists the
 * filters in this order: ticket validation (CAS 2.0 proxy-receiving or SAML 1.1),
 * keep-grantor-alive, single sign-out, request wrapping and authentication. Each of the four after
 * validation can be switched off by a disable parameter. doFilter feeds a request through the
 * list, giving each filter a fresh DoNextFilterChain, and hands it to the container chain only if
 * every filter passed it on; requests matching disableForRequestURI skip the list. destroy tears
 * the listed filters down.
 */
package com.pelvevia.ideosso.cas.client3.filter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import com.pelvevia.ideosso.cas.client3.session.KeepGrantorAliveFilter;
import com.pelvevia.ideosso.cas.client3.session.SingleSignOutFilter;
import com.pelvevia.ideosso.cas.client3.validation.Cas20ProxyReceivingTicketValidationFilter;
import org.jasig.cas.client.validation.Saml11TicketValidationFilter;

import java.io.IOException;
import java.util.LinkedList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;

/**
 * Un filtre qui encapsule tous les filtres nécessaires pour ideossoCas côté
 * client. Exemple de config :
 * 
 * <pre>
 * &lt;filter&gt;
 *        &lt;filter-name&gt;CasFilter&lt;/filter-name&gt;
 *        &lt;filter-class&gt;com.pelvevia.ideosso.cas.client3.filter.IdeoSSOFilter&lt;/filter-class&gt;
 *        &lt;init-param&gt;
 *            &lt;param-name&gt;ideossoUrl&lt;/param-name&gt;
 *            &lt;param-value&gt;https://mon-portail/ideosso&lt;/param-value&gt;
 *         &lt;/init-param&gt; 
 * 	               	        &lt;init-param&gt;
 * 	                             &lt;param-name&gt;service&lt;/param-name&gt;
 * 	                             &lt;param-value&gt;http://localhost@hostname:8180/@servletContextPath/app/&lt;/param-value&gt;
 * 	               	        &lt;/init-param&gt;
 *           &lt;!-- ou    
 *   	               	        &lt;init-param&gt;
 * 	                             &lt;param-name&gt;casServerLoginUrl&lt;/param-name&gt;
 * 	                             &lt;param-value&gt;https://mon-portail/ideosso/login&lt;/param-value&gt;
 * 	               	        &lt;/init-param&gt;
 * 	               	        &lt;init-param&gt;
 * 	                             &lt;param-name&gt;casServerUrlPrefix&lt;/param-name&gt;
 * 	                             &lt;param-value&gt;https://mon-portail/ideosso&lt;/param-value&gt;
 * 	               	        &lt;/init-param&gt; 
 *            --&gt;
 * 
 *        &lt;/filter&gt;
 * 	&lt;filter-mapping&gt;
 * 		&lt;filter-name&gt;CasFilter&lt;/filter-name&gt;
 * 		&lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * 	&lt;/filter-mapping&gt;
 * </pre>
 * 
 * 
 */
public class IdeoSSOFilter implements Filter {

    protected final Log log = LogFactory.getLog(getClass());
    /**
     * Filled only in init, in execution order; each filter sees the request and response the
     * previous one forwarded.
     */
    private  final  LinkedList<Filter> linkedFilters = new LinkedList<Filter>();
    /**
     * Regex from the disableForRequestURI parameter; null or blank leaves every request filtered.
     */
    private String disableForRequestURI=null;

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Every inner filter is initialised with this wrapper, so all of them see the same
        // defaults and property replacement.
        IdeoSSOFilterConfig ideossoFilterConfig=new IdeoSSOFilterConfig(filterConfig);
 

        // The pattern must match the whole request path (context path, servlet path and path info,
        // as the container resolved them), as String.matches requires. For example,
        // "/app/public/.*" matches "/app/public/a.css" but not "/app/public".
        setDisableForRequestURI( ideossoFilterConfig.getInitParameter("disableForRequestURI") );
        log.trace("Loading disableForRequestURI property: "+disableForRequestURI);
        
        // Validation du ticket
        String protocol=ideossoFilterConfig.getInitParameter("validationProtocol");
        // Case-sensitive prefix test: "SAML11" selects SAML, while "cas" is rejected. The
        // wrapper's default of "CAS" means an absent parameter selects CAS 2.0.
        if(protocol==null || protocol.startsWith(IdeoSSOFilterConfig.PROTOCOL_CAS)){
            Cas20ProxyReceivingTicketValidationFilter cas20ProxyReceivingTicketValidationFilter=new Cas20ProxyReceivingTicketValidationFilter();
            cas20ProxyReceivingTicketValidationFilter.init(ideossoFilterConfig);
            linkedFilters.add(cas20ProxyReceivingTicketValidationFilter);
        }else if(protocol.startsWith(IdeoSSOFilterConfig.PROTOCOL_SAML)){
            
            Saml11TicketValidationFilter saml11TicketValidationFilter=new Saml11TicketValidationFilter();
            saml11TicketValidationFilter.init(ideossoFilterConfig);
            linkedFilters.add(saml11TicketValidationFilter);
        }else{
            throw new ServletException("La valeur "+protocol+" pour validationProtocol n'est pas correcte. Elle doit être du type "+ IdeoSSOFilterConfig.PROTOCOL_SAML+" ou "+IdeoSSOFilterConfig.PROTOCOL_CAS +" !");
        }
        
        // KeepGrantorAlive
        
        String disableKeepGrantorAlive=ideossoFilterConfig.getInitParameter("disableKeepGrantorAlive");
        // Boolean.valueOf returns the shared Boolean.TRUE for "true" in any case, so only that
        // value disables; "yes" or "1" keep the filter. The same holds for the three switches
        // below.
        if (Boolean.valueOf(disableKeepGrantorAlive) != Boolean.TRUE ) {
            KeepGrantorAliveFilter keepGrantorAliveFilter=new KeepGrantorAliveFilter();
            keepGrantorAliveFilter.init(ideossoFilterConfig);
            linkedFilters.add(keepGrantorAliveFilter);
        }
        
        // SingleSignOut
        String disableSingleSignOut=ideossoFilterConfig.getInitParameter("disableSingleSignOut");
        
        if ( Boolean.valueOf(disableSingleSignOut)!= Boolean.TRUE ) {
            SingleSignOutFilter singleSignOutFilter=new SingleSignOutFilter();
            singleSignOutFilter.init(ideossoFilterConfig);
            linkedFilters.add(singleSignOutFilter);
        }
        // for access to the principal from the request
        String disableWrapRequest=ideossoFilterConfig.getInitParameter("disableWrapPrincipal");
        if ( Boolean.valueOf(disableWrapRequest) != Boolean.TRUE ) {
            HttpServletRequestWrapperFilter httpServletRequestWrapperFilter=new HttpServletRequestWrapperFilter();
            httpServletRequestWrapperFilter.init(ideossoFilterConfig);
            linkedFilters.add(httpServletRequestWrapperFilter);
            
        }
        // enable single sign on  
        String disableAuthentication=ideossoFilterConfig.getInitParameter("disableAuthentication");
        if ( Boolean.valueOf(disableAuthentication) != Boolean.TRUE ) {
            AuthenticationFilter authenticationFilter=new AuthenticationFilter();
            authenticationFilter.init(ideossoFilterConfig);
            linkedFilters.add(authenticationFilter);
            
        }
        
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest servletRequest,final ServletResponse servletResponse, 
            final FilterChain filterChain) throws IOException, ServletException {

        ServletRequest request=servletRequest;
        ServletResponse response=servletResponse;

        // The bypass applies only to HTTP requests and only when a pattern is configured.
        if(CommonUtils.isNotBlank(this.disableForRequestURI) && request instanceof HttpServletRequest){
            final HttpServletRequest httpRequest = (HttpServletRequest) request;
            String requestUri = httpRequest.getContextPath() + httpRequest.getServletPath() + (httpRequest.getPathInfo() == null ? "" : httpRequest.getPathInfo());
            if(CommonUtils.isNotBlank( requestUri ) && requestUri.matches( this.disableForRequestURI )){
                // Matched requests go straight to the container chain; with a null chain the
                // request simply ends.
                if (filterChain!=null)
                    filterChain.doFilter(request, response);
                return ;
            }
        }
        if(linkedFilters!=null){
            for (Filter filter: linkedFilters) {
                if(filter!=null){
                    // A fresh chain per filter, so a flag set by an earlier filter cannot carry
                    // into the next decision.
                    DoNextFilterChain testFilterChain =new DoNextFilterChain();
                    try {
                        filter.doFilter(request, response,testFilterChain );
                    } catch (Exception e) {
                        // Logged under the failing filter's class, then rethrown so the container
                        // sees it and no later filter runs.
                        Logger.getLogger(filter.getClass()).error(e.getMessage(), e);
                        throw e;
                    }
                    // The next filter gets whatever this one forwarded, for example the
                    // principal-wrapping request from HttpServletRequestWrapperFilter.
                    request=testFilterChain.getRequest();
                    response=testFilterChain.getResponse();
                    // A filter that did not call its chain, for instance after redirecting to
                    // login, ends the request here, and the container chain is not called.
                    if(!testFilterChain.canDoNextFilter()){
                        return;
                    }
                }
            }
        }
        
        // Reached only when every listed filter passed the request on.
        if (filterChain!=null)
            filterChain.doFilter(request, response);
        
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        // Destroys the inner filters in creation order.
        if(linkedFilters!=null){
            for (Filter filter: linkedFilters) {
                if(filter!=null)
                    filter.destroy();
            }
        }
    }
    
    public void setDisableForRequestURI( String disableForRequestURI ) {
        this.disableForRequestURI = disableForRequestURI;
    }
}
