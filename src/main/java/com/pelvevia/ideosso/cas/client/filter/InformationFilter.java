package com.pelvevia.ideosso.cas.client.filter;

import com.pelvevia.ideosso.cas.client.CASAuthenticationException;
import com.pelvevia.ideosso.cas.client.InformationReceipt;
import com.pelvevia.ideosso.cas.client.InformationTicketValidator;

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
 * <p>Servlet Filter implementation class InformationFilter</p>
 * 
 */
public class InformationFilter extends CASAbstractFilter {

	/** Log instance for this class. */
	private static Log log = LogFactory.getLog(InformationFilter.class.getName());
	
	/** FilterConfig init parameter userInformationUrl. */
	public static final String USER_INFORMATION_URL_INIT_PARAM= "com.pelvevia.ideosso.cas.client.filter.userInformationUrl";
	  
	/**
	 * HttpSession attribute for holding this filter's {@link InformationReceipt} object.
	 */
	public static final String INFORMATION_FILTER_RECEIPT = "com.pelvevia.ideosso.cas.client.filter.information.receipt";
	  
	/** HttpSession attribute used to flag an error of this filter. */
	public static final String INFORMATION_FILTER_ERROR = "com.pelvevia.ideosso.cas.client.filter.information.error";

	/** The URL of the CAS user information service. */
	private String userInformationUrl;
	
    /**
	 * Default constructor. 
	 */
	public InformationFilter() {
		super();
	}

	  /**
	   * Intializes the UserInformationUrl url.
	   * @see CASAbstractFilter#initInternal(javax.servlet.FilterConfig)
	   */
	  protected void initInternal(FilterConfig config)
	      throws ServletException
	  { 
		  //userInformationUrl CONFIG..//
		  userInformationUrl = config.getInitParameter(InformationFilter.USER_INFORMATION_URL_INIT_PARAM);
		  checkSecureUrl(userInformationUrl);
	  }

    /**
     * Do HTTP filtering.
     *
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain fc) throws IOException, ServletException {

      if (!(request instanceof HttpServletRequest) ||
          !(response instanceof HttpServletResponse)) {
        log.error("doFilter() called on a request or response that was not an HttpServletRequest or response.");
        throw new ServletException("InformationFilter watch only HTTP resources");
      }
      
      try
      {
    	  HttpSession session = ((HttpServletRequest) request).getSession(false);
    	  
    	  if( session == null || "true".equals(session.getAttribute(InformationFilter.INFORMATION_FILTER_ERROR))) { 
    		  //simply pass request through if no session or an earlier error of this filter.
    	  }
    	  else { 
    		// Retrieve the CAS filter's Receipt; it will be NULL if the user has not
          // yet been authenticated  		  
	          CASReceipt receipt = (CASReceipt)
	              session.getAttribute(CASFilter.CAS_FILTER_RECEIPT);
	
	          if (receipt == null || receipt.getUserName() == null
	        		  || "".equals(receipt.getUserName())) { 
	              //User has not yet authenticated
	        	  session.removeAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT);
	          } else {
	        	  	String userName = receipt.getUserName();
	        	  	
	              // lookup informationReceipt from session
	              InformationReceipt infoReceipt = (InformationReceipt) session
	                      .getAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT);
	
	              if (infoReceipt == null || !isReceiptAcceptable(infoReceipt, userName)) {
	  					try
	  					{
	  						//extract proxy ticket from PGTIOU
	  						String pgtIou = receipt.getPgtIou();
	  						if (pgtIou != null)
	  						{
	  							String ticket = ProxyTicketReceptor.getProxyTicket(pgtIou, this.getService((HttpServletRequest) request));
	  							
	  							if(ticket != null) {
	  								
	  								infoReceipt = getInformationUser((HttpServletRequest) request, ticket, userName);
	  		                        
	  		                        if ( infoReceipt != null &&	isReceiptAcceptable(infoReceipt, userName)) {
	  									session.setAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT, infoReceipt);
	  								} else {
	 					                  session.removeAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT);
	 		  						}
	  							}
	  						}
	  					} catch (CASAuthenticationException e)
	  					{
	  						log.error(e.getMessage(), e);
	  						session.removeAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT);
	  						session.setAttribute(InformationFilter.INFORMATION_FILTER_ERROR,"true");
	  					} catch (ServletException e)
	  					{
	  						log.error(e.getMessage(), e);
	  						session.removeAttribute(InformationFilter.INFORMATION_FILTER_RECEIPT);
	  						session.setAttribute(InformationFilter.INFORMATION_FILTER_ERROR,"true");
	  					}
	              } else {
	                log.debug("INFORMATION_FILTER_RECEIPT attribute was present and acceptable - "
	                        + "passing  request through filter..");
	              }
	          }
    	  }
      }catch(Exception e) {
    	log.error(e.getMessage(), e);
      }

      fc.doFilter(request, response);
    }

    /**
     * Determines if the given InformationReceipt is acceptable, i.e. it
     * belongs to the given userName.
     * 
     * @param infoReceipt the InformationReceipt to test for acceptability.
     *
     * @return true if the receipt is acceptable, false otherwise.
     *
     * @throws IllegalArgumentException if the given InformationReceipt is
     *                                  null.
     */
    private boolean isReceiptAcceptable(InformationReceipt infoReceipt, final String userName) {
      if (infoReceipt == null) {
        throw new IllegalArgumentException(
            "Cannot evaluate a null information receipt.");
      }
      if( userName != null ) {
    	  if(!userName.equals(infoReceipt.getUserName())) return false;
      }
      return true;
    }

    /**
     * Uses the given ticket parameter in addition to the userInformationUrl
     * and the service identifier from HttpServletRequest to obtain a
     * UserInformation receipt.
     *
     * @param request this HttpServletRequest's requested URL will be used as
     *                the service url.
     * @param ticket the ticket to use in acquiring the InformationReceipt.
     *
     * @return the InformationReceipt.
     *
     * @throws ServletException if the service url cannot be built.
     * @throws CASAuthenticationException if the returned document fails
     *                                    validation.
     */
    private InformationReceipt getInformationUser(final HttpServletRequest request,
    		final String ticket, final String userName) throws ServletException, CASAuthenticationException {
    	
    	InformationTicketValidator nfotv = new InformationTicketValidator();
      nfotv.setCasInformationUrl(userInformationUrl);
      nfotv.setProxyTicket(ticket);
      nfotv.setService(this.getService(request));
      nfotv.setUser(userName);
      
      return InformationReceipt.getInformationReceipt(nfotv);	
    }

}
