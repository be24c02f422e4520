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
 * Objet de validation CAS du maintien ou de
 * l'expiration d'un grantor ticket.
 *
 */
public class ExpireGrantorTicketValidator {

	/** URL de validation CAS. @see #getCasKeepGrantorAliveUrl()*/
	private String casKeepGrantorAliveUrl;

	/** Identifiant de l'application cliente. @see #getService() */
    private String service;

    /** le ticket transmis par le serveur CAS. */
    private String proxyTicket;

    /** le ticket d'expiration transmis par le serveur CAS. */
    private String expireTicket;

    /** delai de tolerence. */
    private int keepGrantorAliveTolerance = 0;

    /** Message d'erreur de l'echec de validation. @see #getErrorMessage() */
    private String errorMessage;

    /** Code d'erreur de l'echec de validation. @see #getErrorCode() */
    private String errorCode;

    /** Reponse recue du serveur CAS. @see #getEntireResponse() */
    private String entireResponse;

    /** Indique si la validation s'est bien passee. @see #isSuccessful() */
    private boolean successful;

    /** Indique si on a essaye de valider le ticket. @see #isAttemptedExpire() */
    private boolean attemptedExpire;

    /**
     * Indique si on a essaye d'invalider le ticket.
     *
     * @return true si la validation a ete essayee, false sinon.
     */
    public boolean isAttemptedExpire() {
        return attemptedExpire;
    }

	/**
	 * Definit si on a essaye d'expirer le ticket.
	 * @param attemptedExpire est-a-essaye.
	 */
	public void setAttemptedExpire(boolean attemptedExpire) {
		// Also set by validate(); this setter lets callers override it.
		this.attemptedExpire = attemptedExpire;
	}

    /**
     * Obtient l'URL de validation utilisee.
     *
     * @return the URL used.
     */
	public String getCasKeepGrantorAliveUrl() {
		return casKeepGrantorAliveUrl;
	}

    /**
     * Definit l'URL de validation CAS.
     *
     * @param casKeepGrantorAliveUrl the CAS keep grantor alive ticket validation URL.
     */
	public void setCasKeepGrantorAliveUrl(String casKeepGrantorAliveUrl) {
		this.casKeepGrantorAliveUrl = casKeepGrantorAliveUrl;
	}

    /**
     * Obtient le Expire ticket retourne par le serveur CAS.
     *
     * @return the Expire ticket.
     */
    public String getExpireTicket() {
        return expireTicket;
    }

	/**
	 * Definit le ticket d'expiration transmis par le serveur CAS.
	 * @param expireTicket le ticket.
	 */
	public void setExpireTicket(String expireTicket) {
		this.expireTicket = expireTicket;
	}

    /**
     * Obtient la tolerance retourne par le serveur CAS.
     *
     * @return the tolerance.
     */
	public int getKeepGrantorAliveTolerance() {
		return keepGrantorAliveTolerance;
	}

	/**
	 * Definit le delai de tolerance.
	 * @param keepGrantorAliveTolerance le delai.
	 */
	public void setKeepGrantorAliveTolerance(int keepGrantorAliveTolerance) {
		this.keepGrantorAliveTolerance = keepGrantorAliveTolerance;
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
	 * Definit si la validation s'est bien passee.
	 * @param successfulExpire indique si la validation est reussie.
	 */
	public void setSuccessful(boolean successfulExpire) {
		this.successful = successfulExpire;
	}

    /**
     * Effectue la validation CAS.
     *
     * @throws IOException erreur dans la validation.
     * @throws SAXException erreur dans la reponse.
     * @throws ParserConfigurationException erreur de parsage.
     * @throws {@link IllegalStateException} si l'URL de validation n'est pas definie ou si aucun ticket n'est defini.
     */
    public void validate() throws IOException, SAXException, ParserConfigurationException {

    	// At least one of the two tickets is required. Either or both may be sent.
    	if (casKeepGrantorAliveUrl == null || (proxyTicket == null && expireTicket == null)) {
            throw new IllegalStateException("must set validation URL and tickets");
        }

        // clear() sets attemptedExpire to false, so the flag must be raised after it. In the other
        // order it would always end up false.
        clear();

        // Raised before the request, so it stays true even if the request or parsing throws.
        this.attemptedExpire = true;

        StringBuffer sb = new StringBuffer();
        sb.append(casKeepGrantorAliveUrl);

		// Determine si l'URL contient deja des parametres ou non.
		if (casKeepGrantorAliveUrl.indexOf('?') == -1) {
			sb.append('?');
		} else {
			sb.append('&');
		}

        // Ajoute le nom de l'application cliente.
		sb.append("service=").append(service);

		// Ajoute le ticket s'il est defini.
		if (proxyTicket != null) {
            sb.append("&ticket=").append(proxyTicket);
        }
		// Ajoute le ticket d'expiration s'il est defini.
		if (expireTicket != null) {
            sb.append("&egt=").append(expireTicket);
        }

		// Execute la requete HTTP.
        String url = sb.toString();
        String response = SecureURL.retrieve(url);

        // Stored before parsing, so the raw body stays readable for tracing even if parsing
        // throws.
        entireResponse = response;

        // With no response nothing is parsed. successful stays false, and tolerance and expire
        // ticket keep their earlier values.
        if (response != null) {
        	// Parse la reponse recue.
            XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            r.setFeature("http://xml.org/sax/features/namespaces", false);
            // Desactive la resolution des entites externes.
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            r.setContentHandler(newHandler());
            // Tolerance and expire ticket are copied back only on a success response.
            r.parse(new InputSource(new StringReader(response)));
        }
    }

    /**
     * Reinitialise les champs d'erreur.
     */
    protected void clear() {
    	 // expireTicket and the tolerance are not reset. A ticket set by one successful call is
    	 // therefore sent as egt on the next call.
    	 errorCode = null;
         errorMessage = null;
         attemptedExpire = false;
         successful = false;
    }

    /**
     * Converti l'objet en String, pour trace.
     * @return le String
     */
    public String toString() {
        return "serviceTicket: " + getProxyTicket() + ", expireTicket: " + getExpireTicket() + ", errorCode: " + getErrorCode() + ", errorMessage: "
                + getErrorMessage() + ", service: " + getService() + ", url: " + getCasKeepGrantorAliveUrl();
    }

    /**
     * Lecteur de reponse du serveur CAS.
     * @return une instance de {@link Handler}.
     */
    protected DefaultHandler newHandler() {
        // A fresh handler per parse, so tolerance, ticket and flags never carry over between
        // validations.
        return new Handler();
    }

    /**
     * Handler XML de la reponse CAS a la validation.
     *
     */
    protected class Handler extends DefaultHandler {

    	/** Balise cas success. */
    	protected final static String EXPIRE_SUCCESS = "cas:keepGrantorAliveSuccess";

    	/** Balise cas failure. */
    	protected final static String EXPIRE_FAILURE = "cas:keepGrantorAliveFailure";

    	/** Balise cas tolerance. */
    	protected final static String EXPIRE_TOLERANCE = "cas:keepGrantorAliveTolerance";

    	/** Balise cas ticket. */
    	protected final static String EXPIRE_TICKET = "cas:expireTicket";

		/** Texte contenu dans l'element courant recherche. */
        protected StringBuffer currentText = new StringBuffer();

        /** Indique un succes. */
        protected boolean expireSuccess = false;

        /** Indique un echec. */
        protected boolean expireFailure = false;

        /** Code d'erreur. */
        protected String errorCode;

        /** Message d'erreur. */
        protected String errorMessage;

        /** Nom de l'info courante recherche. */
        protected String currentInfoName;

        /** Delai. */
        protected int keepGrantorAliveTolerance = 0;

        /** Ticket d'expiration. */
        protected String expireTicket;

        /** @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes) */
        public void startElement(String ns, String ln, String qn, Attributes attributes) {
            // The buffer restarts at every start tag, so it holds only text after the most
            // recently opened element.
            currentText = new StringBuffer();
            if (qn.equals(EXPIRE_SUCCESS)) {
                this.expireSuccess = true;
            } else if (qn.equals(EXPIRE_FAILURE)) {
                this.expireFailure = true;
                // The code attribute is optional; when absent, the error code stays null.
                this.errorCode = attributes.getValue("code");
                if (this.errorCode != null) {
                	this.errorCode = this.errorCode.trim();
                }
            }
        }

        /** @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int) */
        public void characters(char[] ch, int start, int length) {
            currentText.append(ch, start, length);
        }

        /** @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String) */
        public void endElement(String ns, String ln, String qn) throws SAXException {

        	// Once the success tag has opened, only tolerance and ticket end tags are read. A
        	// failure message after it is ignored.
        	if (this.expireSuccess) {

            	if (qn.equals(EXPIRE_TOLERANCE)) {
            		// The first non-zero tolerance is kept. A later tolerance element is read only
            		// while the value is still 0.
            		if (this.keepGrantorAliveTolerance == 0) {
                        // Example: " 30 " trims to "30" and parses to 30. Non-numeric or
                        // out-of-int-range text leaves 0.
                        String value = currentText.toString().trim();
                        try {
                        	this.keepGrantorAliveTolerance = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
							// Valeur invalide : delai a zero.
							this.keepGrantorAliveTolerance = 0;
                        }
            		}
            	} else if (qn.equals(EXPIRE_TICKET)) {
            		// The last ticket element wins. An empty element yields "".
            		this.expireTicket = currentText.toString().trim();
            	}
            } else if (this.expireFailure && qn.equals(EXPIRE_FAILURE)) {
                this.errorMessage = currentText.toString().trim();
            }
        }

        /** @see org.xml.sax.helpers.DefaultHandler#endDocument() */
        public void endDocument() throws SAXException {

        	// Success wins over failure. Without tolerance or ticket elements, 0 and null
        	// overwrite any previous values.
        	if (this.expireSuccess) {
                setSuccessful(true);
                setKeepGrantorAliveTolerance(this.keepGrantorAliveTolerance);
                setExpireTicket(this.expireTicket);
            } else if (this.expireFailure) {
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
