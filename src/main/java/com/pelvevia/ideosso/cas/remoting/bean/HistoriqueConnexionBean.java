package com.pelvevia.ideosso.cas.remoting.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, so every field type must stay serializable; String and Date are. Nothing is
 * checked on set, so any field may be null.
 */
public class HistoriqueConnexionBean implements Serializable {

	/**
	 * Identifiant.
	 */
	private String identifiant;
	
	/**
	 * Authentication level.
	 */
	private String authNiveau;
	
	/**
	 * Authentication level label.
	 */
	private String authNiveauLabel;
	
	/**
	 * Authentication mode.
	 */
	private String authMode;
	
	/**
	 * Libelle du mode d'authentification.
	 */
	private String authModeLabel;
	
	/**
	 * Compte utilisateur.
	 */
	private String compte;
	
	/**
	 * Application.
	 */
	private String application;
	
	/**
	 * Date de connexion.
	 */
	private Date dateConnexion;
	
	/**
	 * Date de deconnexion d'une session.
	 */
	private Date dateDeconnexion;
	
	/**
	 * Adresse IP de la machine de l'utilisateur.
	 */
	private String remoteAddress;

	
	// ------ Boilerplate ------

	/**
	 * @return the identifiant
	 */
	public String getIdentifiant() {
		return identifiant;
	}

	/**
	 * @param identifiant the identifiant to set
	 */
	public void setIdentifiant(String identifiant) {
		this.identifiant = identifiant;
	}

	/**
	 * @return the authNiveau
	 */
	public String getAuthNiveau() {
		return authNiveau;
	}

	/**
	 * @param authNiveau the authNiveau to set
	 */
	public void setAuthNiveau(String authNiveau) {
		this.authNiveau = authNiveau;
	}

	/**
	 * @return the authMode
	 */
	public String getAuthMode() {
		return authMode;
	}

	/**
	 * @param authMode the authMode to set
	 */
	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	/**
	 * @return the compte
	 */
	public String getCompte() {
		return compte;
	}

	/**
	 * @param compte the compte to set
	 */
	public void setCompte(String compte) {
		this.compte = compte;
	}

	/**
	 * @return the application
	 */
	public String getApplication() {
		return application;
	}

	/**
	 * @param application the application to set
	 */
	public void setApplication(String application) {
		this.application = application;
	}

	/**
	 * @return the dateConnexion
	 */
	public Date getDateConnexion() {
		return dateConnexion;
	}

	/**
	 * @param dateConnexion the dateConnexion to set
	 */
	public void setDateConnexion(Date dateConnexion) {
		// The Date is stored by reference, not copied, so a caller that later changes it also
		// changes this bean. The same holds for the object returned by getDateConnexion.
		this.dateConnexion = dateConnexion;
	}

	/**
	 * @return the dateDeconnexion
	 */
	public Date getDateDeconnexion() {
		return dateDeconnexion;
	}

	/**
	 * @param dateDeconnexion the dateDeconnexion to set
	 */
	public void setDateDeconnexion(Date dateDeconnexion) {
		// Same reference rule as dateConnexion. Nothing ensures this date falls after the
		// connection date.
		this.dateDeconnexion = dateDeconnexion;
	}

	/**
	 * @return the remoteAddress
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @param remoteAddress the remoteAddress to set
	 */
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * @return the authNiveauLabel
	 */
	public String getAuthNiveauLabel() {
		// The label fields are set separately from authNiveau and authMode. Nothing keeps a label
		// in step with its code.
		return authNiveauLabel;
	}

	/**
	 * @param authNiveauLabel the authNiveauLabel to set
	 */
	public void setAuthNiveauLabel(String authNiveauLabel) {
		this.authNiveauLabel = authNiveauLabel;
	}

	/**
	 * @return the authModeLabel
	 */
	public String getAuthModeLabel() {
		return authModeLabel;
	}

	/**
	 * @param authModeLabel the authModeLabel to set
	 */
	public void setAuthModeLabel(String authModeLabel) {
		this.authModeLabel = authModeLabel;
	}
	

}
