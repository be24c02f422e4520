package com.pelvevia.ideosso.cas.client;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This helper class is used to hold results from a keepgrantoralive service. It
 * is serializable so it can be saved to the user session if desired.
 * 
 */
public class KeepGrantorAliveReceipt implements Serializable {

	/*
	 * ============================= Static variables
	 * =============================
	 */
	/** Log instance for this class. */
	private static Log log = LogFactory.getLog(KeepGrantorAliveReceipt.class
					.getName());

	/*
	 * ============================= Instance variables
	 * =============================
	 */

	/** The URL of the keepgrantoralive service. */
	private String casKeepGrantorAliveUrl;

	/**
	 * The tolerance for that expiring ticket.
	 */
	private int keepGrantorAliveTolerance = 0;

	/**
	 * The ticket to expire
	 */
	private String expireTicket;

	/** Time in milliseconds of the last refresh. */
	private long refreshTime = System.currentTimeMillis();

	/*
	 * ============================= Static methods =============================
	 */

	/**
	 * Builds a KeepGrantorAliveReceipt solely from a given
	 * ExpireGrantorTicketValidator.
	 * 
	 * @param egttv
	 *            either an ExpireGrantorTicketValidator that has been
	 *            validated or one that you would like validated automatically.
	 * @return a receipt built from the validated ticket.
	 * 
	 * @throws CASAuthenticationException
	 *             if anything is wrong with the contents of the input, or if
	 *             egttv has not been validated and fails validation.
	 */
	public static KeepGrantorAliveReceipt getKeepGrantorAliveReceipt(
					ExpireGrantorTicketValidator egttv)
					throws CASAuthenticationException {
		if (!egttv.isSuccessful()) {
			try {
				// not yet validated; do so automatically
				egttv.validate();
			} catch (Exception e) {
				CASAuthenticationException casException = new CASAuthenticationException(
								"Unable to validate KeepGrantorAliveTicketValidator ["
												+ egttv + "]", e);
				log.debug(casException);

				throw casException;
			}
		}

		// are we valid?
		if (!egttv.isSuccessful()) {
			log.debug("validation of [" + egttv + "] was not successful.");

			throw new CASAuthenticationException(
							"Unable to validate ExpireGrantorTicketValidator [" + egttv
											+ "]");
		}

		if (log.isTraceEnabled()) {
			log.trace(egttv.getEntireResponse());
		}

		// ok we're validated!
		KeepGrantorAliveReceipt kgaReceipt = new KeepGrantorAliveReceipt();
		kgaReceipt.casKeepGrantorAliveUrl = egttv.getCasKeepGrantorAliveUrl();
		kgaReceipt.keepGrantorAliveTolerance = egttv.getKeepGrantorAliveTolerance();
		kgaReceipt.expireTicket = egttv.getExpireTicket();
		kgaReceipt.refreshTime();

		if (!kgaReceipt.validate()) {
			throw new CASAuthenticationException("Validation of [" + egttv
							+ "] did not result in an internally consistent "
							+ "KeepGrantorAliveReceipt.");
		}

		return kgaReceipt;
	}

	/**
	 * Used to actual return the CAS Keep Grantor Alive URL.
	 * 
	 * @return String
	 */
	public String getCasKeepGrantorAliveUrl() {
		return this.casKeepGrantorAliveUrl;
	}

	/**
	 * Used to actual return the expire ticket.
	 * 
	 * @return String
	 */
	public String getExpireTicket() {
		return this.expireTicket;
	}

	/**
	 * Return the keep grantor alive tolerance
	 * 
	 * @return int
	 */
	public int getKeepGrantorAliveTolerance() {
		return this.keepGrantorAliveTolerance;
	}

	/**
	 * Sets the last refresh time to now.
	 */
	public void refreshTime() {
		this.refreshTime = System.currentTimeMillis();
	}

	/**
	 * @param callByTolerance
	 * @return boolean
	 */
	public boolean isExpire(int callByTolerance) {

		return (System.currentTimeMillis() > (this.refreshTime + Math
						.round(this.keepGrantorAliveTolerance / callByTolerance)));
	}

	/*
	 * ============================= Private methods =============================
	 */

	/**
	 * Internal method for determining if the data in this receipt is internally
	 * consistent.
	 * 
	 * @return true if the data in this receipt is internally consistent, false
	 *         otherwise.
	 */
	private boolean validate() {
		boolean valid = true;
		if (casKeepGrantorAliveUrl == null) {
			log
							.debug("Receipt was invalid because casKeepGrantorAliveUrl was "
											+ "null.  Receipt:[" + this + "]");
			valid = false;
		}

		if (expireTicket == null) {
			valid = false;
		}

		return valid;
	}

}
