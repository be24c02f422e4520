/*
 * Builds a serializable receipt from an InformationTicketValidator. getInformationReceipt
 * validates the validator if it has not already succeeded, and wraps any failure in a
 * CASAuthenticationException. On success it copies the validation URL, user name and attribute
 * table into a new receipt. It then refuses the receipt unless both the user name and the URL are
 * non-null. The enum lists string keys, and toString prints the URL followed by each table entry.
 */
package com.pelvevia.ideosso.cas.client;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InformationReceipt implements Serializable {

	/**
	 * Each constant holds the string passed to its constructor, which getName returns, e.g.
	 * PERSONNE_NOM gives "Personne.nom".
	 */
	public enum PROPERTY_NAME {
		AUTH_USERNAME("username"),
		AUTH_FIRSTNAME("firstname"),
		AUTH_LASTNAME("lastname"),
		AUTH_MODE("authMode"),
		AUTH_LEVEL("authLevel"),
		AUTH_REMOTE_ADDRESS("remoteAddress"),
		AUTH_PRINCIPAL_TIMEOUT("casUserPrincipalTimeout"),
		AUTH_UID("uid"),
		AUTH_COMPTE_UTILISATEUR_UID("CompteUtilisateur.uid"),
		AUTH_COMPTE_UTILISATEUR_MAILS_LOCAUX("CompteUtilisateur.mailLocaux"),
		AUTH_COMPTE_UTILISATEUR_MAIL_PRINCIPAL("CompteUtilisateur.mailPrincipal"),
		AUTH_CPS_NUM_CARTE_CPS("cpsNumber"),
		AUTH_CPS_IDNAT("idNat"),
		AUTH_CPS_CERT_AUTH_BASE64("cpsAuthCert"),
		PERSONNE_ID("Personne.id"),
		PERSONNE_NOM("Personne.nom"),
		PERSONNE_PRENOM("Personne.prenom"),
		PERSONNE_MAILS("Personne.mail"),
		PERSONNE_MAIL_PERSO("Personne.mailPerso"),
		PERSONNE_MAIL_PRINCIPAL("Personne.mailPrincipal"),
		PERSONNE_MAIL_SECONDAIRE("Personne.mailSecondaire"),
		PERSONNE_IDNAT("Personne.idNat"),
		PERSONNE_CIVILITE("Personne.civilite"),
		PERSONNE_NUM_ADELI("Personne.numAdeli"),
		PERSONNE_NUM_CARTE_CPS("Personne.numCarteCps"),
		PERSONNE_TITRE("Personne.titre"),
		PERSONNE_HISTORIQUE_IDNAT("Personne.historiqueIdNat"),
		PERSONNE_HISTORIQUE_NUM_ADELI("Personne.historiqueAdeli"),
		PERSONNE_NUM_RPPS("Personne.numRPPS");

		private String name;

		PROPERTY_NAME(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}
	}

	/** Logging. */
    private static Log log = LogFactory.getLog(InformationReceipt.class.getName());

    /** Username. */
	private String userName;

	/** Informations utilisateur. */
	private Hashtable userInformations = null;

	/** CAS get user informations ticket validation URL. @see #getCasInformationUrl() */
	private String casInformationUrl;


	public InformationReceipt () {
	}

	/**
	 * Sets only the table, leaving userName and casInformationUrl null; the private validate
	 * checks are not applied on this path.
	 */
	public InformationReceipt (Hashtable userInformation) {
		this.userInformations = userInformation;
	}


    /**
     * Constructs and validates a InformationReceipt given a InformationTicketValidator. If the
     * InformationTicketValidator is not yet successful then validation is attempted.
     *
     * @param nfotv server response
     * @return a validated InformationReceipt
     * @throws CASAuthenticationException if there is a validation problem
     */
    public static InformationReceipt getInformationReceipt(InformationTicketValidator nfotv) throws CASAuthenticationException {
        // validate is called only when the validator has not yet succeeded, so one that already
        // succeeded is used as is.
        if (!nfotv.isSuccessful()) {
            // Tente de valider le nfotv.
            try {
            	nfotv.validate();
            } catch (Exception e) {
                // Any exception from validate, checked or runtime, is wrapped with the validator's
                // toString text, and the original is kept as the cause.
                final CASAuthenticationException lce = new CASAuthenticationException("Unable to validate InformationTicketValidator [" + nfotv + "]", e);
                log.debug(lce);
                throw lce;
            }
        }
        // If validate returned without throwing but isSuccessful is still false, the receipt is
        // refused here with no cause attached.
        if (!nfotv.isSuccessful()) {
        	log.debug("validation of [" + nfotv + "] was not successful.");
            throw new CASAuthenticationException("Unable to validate InformationTicketValidator [" + nfotv + "]");
        }
        if (log.isTraceEnabled()) {
        	log.trace(nfotv.getEntireResponse());
        }
        // Creation du nfoReceipt.
        InformationReceipt infoReceipt = new InformationReceipt();

        // Only userName and casInformationUrl are checked afterwards, so a null userInformations
        // table still yields a valid receipt.
        infoReceipt.casInformationUrl = nfotv.getCasInformationUrl();
        infoReceipt.userName = nfotv.getUser();
        infoReceipt.userInformations = nfotv.getUserInformations();

        if (!infoReceipt.validate()) {
            throw new CASAuthenticationException("Validation of [" + nfotv + "] did not result in an internally consistent InformationReceipt.");
        }
        return infoReceipt;
    }


	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @return the userInformations
	 */
	public Hashtable getUserInformations() {
		return userInformations;
	}
    /**
     * @return the casInformationUrl
     */
	public String getCasInformationUrl() {
		return casInformationUrl;
	}

	/**
     * Les receipts doivent toujours etre valides !!
     *
     * @return whether this receipt is valid.
     */
    private boolean validate() {
        // Both checks run even after the first one fails, so each null field gets its own debug
        // line; a receipt with a null userName and a null URL logs twice and returns false.
        boolean valid = true;
        // Test du nom d'utilisateur.
        if (userName == null) {
        	log.debug("Receipt was invalid because userName was null. Receipt:[" + this + "]");
        	valid = false;
        }
        // Test de l'URL de validation.
        if (casInformationUrl == null) {
            log.debug("Receipt was invalid because casInformationUrl was null.  Receipt:[" + this + "]");
            valid = false;
        }
        return valid;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
    	StringBuffer b = new StringBuffer("InformationReceipt [");
    	b.append("casInformationUrl=").append(this.casInformationUrl).append("; ");
    	// With a null table the output is only the URL, e.g. "InformationReceipt
    	// [casInformationUrl=u; ]"; the user name is never printed.
    	if (this.userInformations != null) {
    		Iterator it = this.userInformations.keySet().iterator();
    		while (it.hasNext()) {
    			// Keys are cast to String, so any other key type would throw here. Entries come
    			// out in Hashtable iteration order, not sorted.
    			String key = (String) it.next();
    			Object value = this.userInformations.get(key);
    			b.append(key).append("=").append(value).append("; ");
    		}
    	}
    	b.append("]");
    	return b.toString();
    }
}
