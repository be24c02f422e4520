package com.pelvevia.ideosso.cas.client;

import edu.yale.its.tp.cas.util.SecureURL;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Objet de validation CAS de la suppression d'un grantor ticket.
 *
 */
public class DeleteGrantorTicketValidator {


	/** URL de validation CAS. @see #getCasDeleteGrantorUrl()*/
	private String casDeleteGrantorUrl;

	/** Identifiant de l'application cliente. @see #getService() */
    private String service;

    /** le ticket transmis par le serveur CAS. */
    private String proxyTicket;


    /** Message d'erreur de l'echec de validation. @see #getErrorMessage() */
    private String errorMessage;

    /** Code d'erreur de l'echec de validation. @see #getErrorCode() */
    private String errorCode;

    /** Reponse recue du serveur CAS. @see #getEntireResponse() */
    private String entireResponse;

    /** Indique si la validation s'est bien passee. @see #isSuccessful() */
    private boolean successful;

    /**
     * Obtient l'URL de validation utilisee.
     *
     * @return the URL used.
     */
	public String getCasDeleteGrantorUrl() {
		return casDeleteGrantorUrl;
	}

    /**
     * Definit l'URL de validation CAS.
     *
     * @param casDeleteGrantorUrl the CAS delete grantor ticket validation URL.
     */
	public void setCasDeleteGrantorUrl(String casDeleteGrantorUrl) {
		this.casDeleteGrantorUrl = casDeleteGrantorUrl;
	}

    /**
     * Obtient le Proxy ticket passe au serveur CAS.
     *
     * @return the Proxy ticket.
     */
    public String getProxyTicket() {
        return proxyTicket;
    }

	/**
	 * Definit le ticket transmis au serveur CAS.
	 * @param proxyTicket le ticket.
	 */
	public void setProxyTicket(String proxyTicket) {
		this.proxyTicket = proxyTicket;
	}

    /**
     * Obtient le service passe au serveur CAS.
     *
     * @return the service utilise.
     */
    public String getService() {
        return service;
    }

    /**
     * Definit le nom du service transmis au serveur CAS.
     *
     * @param service le nom du service.
     */
    public void setService(String service) {
        this.service = service;
    }


    /**
     * Indique si la validation s'est passee comme attendu.
     *
     * @return true si la validation a reussi, false sinon.
     */
	public boolean isSuccessful() {
		return successful;
	}

    /**
     * Effectue la validation CAS.
     *
     * @throws IOException erreur dans la validation.
     * @throws SAXException erreur dans la reponse.
     * @throws ParserConfigurationException erreur de parsage.
     * @throws {@link IllegalStateException} si l'URL de validation n'est pas definie ou le proxy ticket non defini.
     */
    public void validate() throws IOException, SAXException, ParserConfigurationException {

        // Both must be set before any request is built. The service is appended whatever its
        // value.
        if (casDeleteGrantorUrl == null || proxyTicket == null) {
            throw new IllegalStateException("must set validation URL and ticket");
        }

        // Reset before the request, so a failure or empty response never keeps the success flag or
        // error fields of an earlier call.
        clear();

        StringBuffer sb = new StringBuffer();
        sb.append(casDeleteGrantorUrl);

		// Determine si l'URL contient deja des parametres ou non.
		if (casDeleteGrantorUrl.indexOf('?') == -1) {
			sb.append('?');
		} else {
			sb.append('&');
		}

        // Ajoute le nom de l'application cliente.
		sb.append("service=").append(service);

		// Ajoute le ticket.
		if (proxyTicket != null) {
            sb.append("&ticket=").append(proxyTicket);
        }

		// Execute la requete HTTP.
        String url = sb.toString();
        String response = SecureURL.retrieve(url);

        // Stored before parsing, so the raw body stays readable for tracing even if parsing
        // throws.
        entireResponse = response;

        // With no response nothing is parsed, and successful stays false from clear().
        if (response != null) {
        	// Parse la reponse recue.
            XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // With namespaces off, the handler matches raw qualified names. Only the literal
            // "cas:" prefix is recognised.
            r.setFeature("http://xml.org/sax/features/namespaces", false);
            // Desactive la resolution des entites externes.
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            r.setContentHandler(newHandler());
            // The handler's endDocument sets the result, or throws SAXException out of validate()
            // when neither tag is present.
            r.parse(new InputSource(new StringReader(response)));
        }
    }

    /**
     * Reinitialise les champs d'erreur.
     */
    protected void clear() {
    	 // Only error and success fields are reset. URL, service, ticket and entireResponse keep
    	 // their values.
    	 errorCode = null;
         errorMessage = null;
         successful = false;
    }

    /**
     * Converti l'objet en String, pour trace.
     * @return le String
     */
    public String toString() {
        return "serviceTicket: " + getProxyTicket() + ", errorCode: " + getErrorCode() + ", errorMessage: "
                + getErrorMessage() + ", service: " + getService() + ", url: " + getCasDeleteGrantorUrl();
    }

    /**
     * Lecteur de reponse du serveur CAS.
     * @return une instance de {@link Handler}.
     */
    protected DefaultHandler newHandler() {
        // A fresh handler per parse, so flags and text never carry over between validations.
        // Subclasses may supply their own.
        return new Handler();
    }

    /**
     * Handler XML de la reponse CAS a la validation.
     *
     */
    protected class Handler extends DefaultHandler {

    	/** Balise cas success. */
    	protected final static String DELETE_SUCCESS = "cas:deleteGrantorSuccess";

    	/** Balise cas failure. */
    	protected final static String DELETE_FAILURE = "cas:deleteGrantorFailure";

		/** Texte contenu dans l'element courant recherche. */
        protected StringBuffer currentText = new StringBuffer();

        /** Indique un succes. */
        protected boolean deleteSuccess = false;

        /** Indique un echec. */
        protected boolean deleteFailure = false;

        /** Code d'erreur. */
        protected String errorCode;

        /** Message d'erreur. */
        protected String errorMessage;

        /** @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes) */
        public void startElement(String ns, String ln, String qn, Attributes attributes) {
            // The buffer restarts at every start tag, so it holds only text after the most
            // recently opened element.
            currentText = new StringBuffer();
            if (qn.equals(DELETE_SUCCESS)) {
                this.deleteSuccess = true;
            } else if (qn.equals(DELETE_FAILURE)) {
                this.deleteFailure = true;
                // The code attribute is optional; when absent, the error code stays null.
                this.errorCode = attributes.getValue("code");
                if (this.errorCode != null) {
                	this.errorCode = this.errorCode.trim();
                }
            }
        }

        /** @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int) */
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one element's text in several chunks, so text is appended rather
            // than assigned.
            currentText.append(ch, start, length);
        }

        /** @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String) */
        public void endElement(String ns, String ln, String qn) throws SAXException {
            // The message is taken at the failure element's end tag, from text collected since the
            // last start tag.
            if (this.deleteFailure && qn.equals(DELETE_FAILURE)) {
                this.errorMessage = currentText.toString().trim();
            }
        }

        /** @see org.xml.sax.helpers.DefaultHandler#endDocument() */
        public void endDocument() throws SAXException {

        	// Success wins if a response holds both tags.
        	if (this.deleteSuccess) {
                setSuccessful(true);
            } else if (this.deleteFailure) {
                setErrorMessage(this.errorMessage);
                setErrorCode(this.errorCode);
                setSuccessful(false);
            } else {
                // A well-formed response with neither tag is an error, not a failed result.
                throw new SAXException("no indication of success or failure from CAS");
            }
        }
    }


    protected void setEntireResponse(String entireResponse) {
        this.entireResponse = entireResponse;
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Obtient la reponse complete recue du serveur CAS.
     * @return la reponse du serveur CAS.
     */
    public String getEntireResponse() {
        return entireResponse;
    }

    /**
     * @return code d'erreur.
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @return message d'erreur.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

}
