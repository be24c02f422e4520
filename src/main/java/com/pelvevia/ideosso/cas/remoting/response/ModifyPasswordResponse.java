package com.pelvevia.ideosso.cas.remoting.response;

import com.pelvevia.ideosso.cas.remoting.bean.PolitiqueSecuriteBean;
import com.pelvevia.ideosso.cas.remoting.exception.IdeoSSOServerException;

/**
 * Bean pour l'opération 'modifyPassword'
 */
public class ModifyPasswordResponse extends IdeoSSOServerResponse {
	
	/**
	 * Donnée du bean
	 * @see #getPolitiqueSecuriteException()
	 * @see #setPolitiqueSecuriteException(IdeoSSOServerException)
	 */
	private IdeoSSOServerException politiqueSecuriteException;
	
	/**
	 * Donnée du bean
	 * @see #getPolitiqueSecurite()
	 * @see #setPolitiqueSecurite(PolitiqueSecuriteBean)
	 */
	private PolitiqueSecuriteBean politiqueSecurite;
	
	/**
	 * Constructeur par défaut
	 */
	public ModifyPasswordResponse() {
		super();
	}

	/**
	 * Politique de sécurité
	 * @return Politique de sécurité
	 */
	public PolitiqueSecuriteBean getPolitiqueSecurite() {
		// Null unless a policy was set.
		return politiqueSecurite;
	}

	/**
	 * Politique de sécurité
	 * @param politiqueSecurite Politique de sécurité
	 */
	public void setPolitiqueSecurite(PolitiqueSecuriteBean politiqueSecurite) {
		this.politiqueSecurite = politiqueSecurite;
	}

	/**
	 * {@link PolitiqueSecuriteException}
	 * @return {@link PolitiqueSecuriteException}
	 */
	public IdeoSSOServerException getPolitiqueSecuriteException() {
		// The exception is carried as a field and returned as data, not thrown, so the caller has
		// to read it; null when none was set.
		return politiqueSecuriteException;
	}

	/**
	 * {@link PolitiqueSecuriteException}
	 * @param exception {@link PolitiqueSecuriteException}
	 */
	public void setPolitiqueSecuriteException(IdeoSSOServerException exception) {
		// Any IdeoSSOServerException is accepted, and null clears the field.
		this.politiqueSecuriteException = exception;
	}
}
