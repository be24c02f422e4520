package com.pelvevia.ideosso.cas.client;

import edu.yale.its.tp.cas.util.SecureURL;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class InformationTicketValidator {

    private String casInformationUrl;

    private String proxyTicket;

    private String service;

    private String user;

    private String errorCode;

    private String errorMessage;

    private String entireResponse;

    private Hashtable userInformations = null;

    private boolean successful;

    public String getCasInformationUrl() {
        return casInformationUrl;
    }

    public void setCasInformationUrl(String casInformationUrl) {
        this.casInformationUrl = casInformationUrl;
    }

    public String getEntireResponse() {
        return entireResponse;
    }

    protected void setEntireResponse(String entireResponse) {
        this.entireResponse = entireResponse;
    }

    public String getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getProxyTicket() {
        return proxyTicket;
    }

    public void setProxyTicket(String proxyTicket) {
        this.proxyTicket = proxyTicket;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public boolean isSuccessful() {
        return successful;
    }

    protected void setSuccessful(boolean successfulInformation) {
        this.successful = successfulInformation;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Hashtable getUserInformations() {
        return userInformations;
    }

    protected void setUserInformations(Hashtable userInformations) {
        this.userInformations = userInformations;
    }

    /**
     * Validates this ticket. After calling this, isSuccessful() will return
     * true if validation was successful, false otherwise.
     * 
     * @throws IOException
     *             if an I/O error occurs during the HTTP operation.
     * @throws SAXException
     *             if a SAX parsing error occurrs.
     * @throws ParserConfigurationException
     *             if a configuration error occurs in creating the SAX parser.
     */
    public void validate() throws IOException, SAXException, ParserConfigurationException {
        // ensure that URL, ticket and user were set
        if (casInformationUrl == null || proxyTicket == null || user == null) {
            throw new IllegalStateException("must set validation URL, user and ticket");
        }

        // clear instance data prepare for retrieval
        clear();

        // set the URL for retrieving the information
        StringBuffer sb = new StringBuffer();
        sb.append(casInformationUrl);
        if (casInformationUrl.indexOf('?') == -1) {
            // URL doesn't have a query string yet so add a "?"
            sb.append('?');
        } else {
            // URL already contains a query string so add a "&"
            sb.append('&');
        }
        sb.append("service=" + service + "&ticket=" + proxyTicket + "&user=" + user);
        String url = sb.toString();

        // retrieve the response
        String response = SecureURL.retrieve(url);
        this.entireResponse = response;

        // response is null if there was a 500 error (for example) on the CAS
        // side. In this
        // case, we're already clear (no user, not success, no
        // fail-code/message.
        if (response != null) {
            // set up parsing
            XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // all of the CAS schema objects are in the default namespace, so
            // we don't need
            // namespace support.
            r.setFeature("http://xml.org/sax/features/namespaces", false);
            // never resolve external entities from the response
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            r.setContentHandler(newHandler());
            // parse the response
            r.parse(new InputSource(new StringReader(response)));
        }
    }

    /** Clears the instance data in order to receive a fresh validation response. */
    protected void clear() {
        errorCode = null;
        errorMessage = null;

        successful = false;

        // clear user informations
        userInformations = null;
    }

    /** @see java.lang.Object#toString() */
    public String toString() {
        return "serviceTicket: " + getProxyTicket() + ", errorCode: " + getErrorCode() + ", errorMessage: "
                        + getErrorMessage() + ", service: " + getService() + ", url: " + getCasInformationUrl();
    }

    /* ============== INNER CLASS ============== */

    /**
     * Creates a new Handler for parsing CAS responses. Separated to facilitate unit testing.
     */
    protected DefaultHandler newHandler() {
        return new Handler();
    }

    protected class Handler extends DefaultHandler {

        /*
         * ================================ Static constants
         * ================================
         */

        // cas: namespace
        protected static final String INFORMATION_SUCCESS = "cas:informationSuccess";

        protected static final String INFORMATION_FAILURE = "cas:informationFailure";

        protected static final String USER_INFORMATION = "cas:userInformation";

        protected static final String INFO = "cas:property";
        
        protected static final String VALUE = "cas:value";

        /* ================================ Instance variables ================================ */
        protected StringBuffer currentText = new StringBuffer();

        protected Set currentValues;

        protected boolean informationSuccess = false;

        protected boolean informationFailure = false;

        protected String errorCode;

        protected String errorMessage;

        protected String currentInfoName;

        protected Hashtable userInformation;

        /** @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes) */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
            // erase any previous text we've seen
            currentText = new StringBuffer();

            if (qName.equals(InformationTicketValidator.Handler.INFORMATION_SUCCESS))
                informationSuccess = true;
            else if (qName.equals(InformationTicketValidator.Handler.INFORMATION_FAILURE)) {
                informationFailure = true;
                errorCode = attributes.getValue("code");
                if (errorCode != null)
                    errorCode = errorCode.trim();
            } else if (qName.equals(InformationTicketValidator.Handler.USER_INFORMATION)) {
                userInformation = new Hashtable();
            } else if (qName.equals(InformationTicketValidator.Handler.INFO)) {
                currentInfoName = attributes.getValue("name");
                currentValues = null;
            } else if( qName.equals(InformationTicketValidator.Handler.VALUE) )
            {
                if(currentValues == null)
                {
                    currentValues = new HashSet();
                }
            }
        }

        /** @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int) */
        public void characters(char[] ch, int start, int length) {
            currentText.append(ch, start, length);
        }

        /** @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String) */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // anything to do for information success?
            if (informationSuccess) {
                if (qName.equals(InformationTicketValidator.Handler.INFO)) {
                    if (currentInfoName != null) {
                        if( currentValues != null )
                        {
                            userInformation.put(currentInfoName, new HashSet(currentValues) );
                            currentValues = null;
                        }
                        else
                        {
                            String value = currentText.toString().trim();
                            userInformation.put(currentInfoName, value);
                        }
                        currentInfoName = null;
                    }
                } else if( qName.equals(InformationTicketValidator.Handler.VALUE)) {
                    String value = currentText.toString().trim();
                    currentValues.add(value);
                }
            }
            // anything to do for information failure?
            else if (informationFailure) {
                if (qName.equals(InformationTicketValidator.Handler.INFORMATION_FAILURE))
                    errorMessage = currentText.toString().trim();
            }
        }

        /**
         * Called when all of the XML has been parsed. Will throw a SAXException if the response was neither a success
         * or a failure.
         * 
         * @see org.xml.sax.helpers.DefaultHandler#endDocument()
         */
        public void endDocument() throws SAXException {
            // determine if we were successful or not
            if (informationSuccess) {
                // information was retrieved successfully
                setSuccessful(true);
                // set the userInformations
                setUserInformations(userInformation);
            }
            // check for failure
            else if (informationFailure) {
                setErrorMessage(errorMessage);
                setErrorCode(errorCode);
                setSuccessful(false);
            }
            // something was wrong with the XML -- didn't have "success" or
            // "failure"!
            else {
                throw new SAXException("no indication of success or failure from CAS");
            }
        }
    }
}
