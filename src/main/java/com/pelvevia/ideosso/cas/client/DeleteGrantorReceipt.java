package com.pelvevia.ideosso.cas.client;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * CAS delete grantor ticket validation response object.
 *
 */
public class DeleteGrantorReceipt implements Serializable {

	/** Logging. */
    private static Log log = LogFactory.getLog(DeleteGrantorReceipt.class.getName());

	/** CAS delete grantor ticket validation URL. @see #getCasDeleteGrantorUrl() */
	private String casDeleteGrantorUrl;


    /**
     * Constructs and validates a DeleteGrantorReceipt given a DeleteGrantorTicketValidator. If the
     * DeleteGrantorTicketValidator is not yet successful then validation is attempted.
     *
     * @param dgttv server response
     * @return a validated DeleteGrantorReceipt
     * @throws CASAuthenticationException if there is a validation problem
     */
    public static DeleteGrantorReceipt getDeleteGrantorReceipt(DeleteGrantorTicketValidator dgttv) throws CASAuthenticationException {
        // Validation runs only when the validator has not already succeeded. A validator that
        // already succeeded is reused without a new request.
        if (!dgttv.isSuccessful()) {
            // Tente de valider le dgttv.
            try {
            	dgttv.validate();
            } catch (Exception e) {
                // Any failure from validate() is wrapped so callers handle one checked type. That
                // covers IllegalStateException for an unset URL or ticket, plus I/O and parse
                // errors.
                final CASAuthenticationException lce = new CASAuthenticationException("Unable to validate DeleteGrantorTicketValidator [" + dgttv + "]", e);
                log.debug(lce);
                throw lce;
            }
        }
        // Checked again because validate() can return normally yet leave successful false: on a
        // cas:deleteGrantorFailure response, or when no response came back.
        if (!dgttv.isSuccessful()) {
        	log.debug("validation of [" + dgttv + "] was not successful.");
            throw new CASAuthenticationException("Unable to validate DeleteGrantorTicketValidator [" + dgttv + "]");
        }
        if (log.isTraceEnabled()) {
        	log.trace(dgttv.getEntireResponse());
        }
        // Creation du deleteGrantorReceipt.
        DeleteGrantorReceipt dgReceipt = new DeleteGrantorReceipt();
        // Only the URL is copied. validate() below rejects a receipt whose URL is null.
        dgReceipt.casDeleteGrantorUrl = dgttv.getCasDeleteGrantorUrl();
        if (!dgReceipt.validate()) {
            throw new CASAuthenticationException("Validation of [" + dgttv + "] did not result in an internally consistent DeleteGrantorTicketValidator.");
        }
        return dgReceipt;
    }

    /**
     * Obtient l'URL de validation CAS.
     *
     * @return the CAS delete grantor ticket validation URL.
     */
	public String getCasDeleteGrantorUrl() {
		return casDeleteGrantorUrl;
	}

    /**
     * Les receipts doivent toujours etre valides !!
     *
     * @return whether this receipt is valid.
     */
    private boolean validate() {
        boolean valid = true;
        // Test de l'URL de validation.
        if (casDeleteGrantorUrl == null) {
            log.debug("Receipt was invalid because casDeleteGrantorUrl was null.  Receipt:[" + this + "]");
            valid = false;
        }
        return valid;
    }
}
