package com.pelvevia.ideosso.cas.remoting.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable holder of a password policy. It enforces none of its limits itself and checks no
 * value on set.
 */
public class PolitiqueSecuriteBean implements Serializable {

	/** Identifiant. */
	private String identifiant;
	
	/** Nom. */
	private String nom;
	
	/** Algorithme de hashage. */
	private String algoHashage;
	
	/** Longueur minimale du mot de passe. */
	private Integer longueurMinPass;
	
	/** Duree de vie minimale du mot de passe. */
	private Integer dureeDeVieMin;	
	
	/** Duree de vie maximale du mot de passe. */
	private Integer dureeDeVieMax;
	
	/** Date d'expiration du mot de passe. */
	private Date dateExpiration;
	
	/** Nombre de caracteres numeriques min. */
	private Integer nbCharNumMin;
	
	/** Nombre de caracteres alphabetiques min. */
	private Integer nbCharAlphaMin;
	
	/** Nombre de caracteres meta min. */
	private Integer nbCharMetaMin;
	
	/** Nombre de tentatives de connexion. */
	private Integer nbTentativesConnexion;
	
	/** Duree de connexion. */
	private Integer dureeConnexion;
	
	/** Expire connexion timeout. */
	private Integer expireConnexionTimeout;
	
	/** Lock connexion timeout. */
	private Integer lockConnexionTimeout;	
	
	
	// ------ Boilerplate ------
	
	/**
	 * @param identifiant the identifiant to set
	 */
	public void setIdentifiant(final String identifiant) {
		this.identifiant = identifiant;
	}

	/**
	 * @return the identifiant
	 */
	public String getIdentifiant() {
		return this.identifiant;
	}

	/**
	 * @param nom the nom to set
	 */
	public void setNom(final String nom) {
		this.nom = nom;
	}

	/**
	 * @return the nom
	 */
	public String getNom() {
		return this.nom;
	}

	/**
	 * @param algoHashage the algoHashage to set
	 */
	public void setAlgoHashage(final String algoHashage) {
		this.algoHashage = algoHashage;
	}

	/**
	 * @return the algoHashage
	 */
	public String getAlgoHashage() {
		return this.algoHashage;
	}

	/**
	 * @param longueurMinPass the longueurMinPass to set
	 */
	public void setLongueurMinPass(final Integer longueurMinPass) {
		// Numeric limits are Integer, not int, so an unset limit stays null. Unboxing one into an
		// int without a null check throws NullPointerException.
		this.longueurMinPass = longueurMinPass;
	}

	/**
	 * @return the longueurMinPass
	 */
	public Integer getLongueurMinPass() {
		return this.longueurMinPass;
	}

	/**
	 * @param dureeDeVieMin the dureeDeVieMin to set
	 */
	public void setDureeDeVieMin(final Integer dureeDeVieMin) {
		// Nothing ensures dureeDeVieMin is at most dureeDeVieMax, or that either is positive.
		this.dureeDeVieMin = dureeDeVieMin;
	}

	/**
	 * @return the dureeDeVieMin
	 */
	public Integer getDureeDeVieMin() {
		return this.dureeDeVieMin;
	}

	/**
	 * @param dureeDeVieMax the dureeDeVieMax to set
	 */
	public void setDureeDeVieMax(final Integer dureeDeVieMax) {
		this.dureeDeVieMax = dureeDeVieMax;
	}

	/**
	 * @return the dureeDeVieMax
	 */
	public Integer getDureeDeVieMax() {
		return this.dureeDeVieMax;
	}

	/**
	 * @param dateExpiration the dateExpiration to set
	 */
	public void setDateExpiration(final Date dateExpiration) {
		// The Date is kept by reference, not copied, so later changes to the caller's object show
		// through getDateExpiration.
		this.dateExpiration = dateExpiration;
	}

	/**
	 * @return the dateExpiration
	 */
	public Date getDateExpiration() {
		return this.dateExpiration;
	}

	/**
	 * @param nbCharNumMin the nbCharNumMin to set
	 */
	public void setNbCharNumMin(final Integer nbCharNumMin) {
		// The three character minimums are not checked against longueurMinPass, so their sum may
		// exceed it.
		this.nbCharNumMin = nbCharNumMin;
	}

	/**
	 * @return the nbCharNumMin
	 */
	public Integer getNbCharNumMin() {
		return this.nbCharNumMin;
	}

	/**
	 * @param nbCharAlphaMin the nbCharAlphaMin to set
	 */
	public void setNbCharAlphaMin(final Integer nbCharAlphaMin) {
		this.nbCharAlphaMin = nbCharAlphaMin;
	}

	/**
	 * @return the nbCharAlphaMin
	 */
	public Integer getNbCharAlphaMin() {
		return this.nbCharAlphaMin;
	}

	/**
	 * @param nbCharMetaMin the nbCharMetaMin to set
	 */
	public void setNbCharMetaMin(final Integer nbCharMetaMin) {
		this.nbCharMetaMin = nbCharMetaMin;
	}

	/**
	 * @return the nbCharMetaMin
	 */
	public Integer getNbCharMetaMin() {
		return this.nbCharMetaMin;
	}

	/**
	 * @param nbTentativesConnexion the nbTentativesConnexion to set
	 */
	public void setNbTentativesConnexion(final Integer nbTentativesConnexion) {
		this.nbTentativesConnexion = nbTentativesConnexion;
	}

	/**
	 * @return the nbTentativesConnexion
	 */
	public Integer getNbTentativesConnexion() {
		return this.nbTentativesConnexion;
	}

	/**
	 * @param dureeConnexion the dureeConnexion to set
	 */
	public void setDureeConnexion(final Integer dureeConnexion) {
		this.dureeConnexion = dureeConnexion;
	}

	/**
	 * @return the dureeConnexion
	 */
	public Integer getDureeConnexion() {
		return this.dureeConnexion;
	}

	/**
	 * @param expireConnexionTimeout the expireConnexionTimeout to set
	 */
	public void setExpireConnexionTimeout(final Integer expireConnexionTimeout) {
		this.expireConnexionTimeout = expireConnexionTimeout;
	}

	/**
	 * @return the expireConnexionTimeout
	 */
	public Integer getExpireConnexionTimeout() {
		return this.expireConnexionTimeout;
	}

	/**
	 * @param lockConnexionTimeout the lockConnexionTimeout to set
	 */
	public void setLockConnexionTimeout(final Integer lockConnexionTimeout) {
		this.lockConnexionTimeout = lockConnexionTimeout;
	}

	/**
	 * @return the lockConnexionTimeout
	 */
	public Integer getLockConnexionTimeout() {
		return this.lockConnexionTimeout;
	}
	
}
