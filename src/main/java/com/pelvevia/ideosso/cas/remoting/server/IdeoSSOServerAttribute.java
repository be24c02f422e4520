package com.pelvevia.ideosso.cas.remoting.server;

import java.io.Serializable;

/**
 * Attribut nommé d'un bean de IdeoSSOServer : un nom et ses valeurs.
 * @see com.pelvevia.ideosso.cas.remoting.server.IdeoSSOServerAttributes
 */
public class IdeoSSOServerAttribute implements Serializable {

	/**
	 * Nom de l'attribut.
	 */
	private String name;

	/**
	 * Valeurs de l'attribut.
	 */
	private String[] values;

	public IdeoSSOServerAttribute(String name, String value) {
		this(name, new String[] {value});
	}

	public IdeoSSOServerAttribute(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the values
	 */
	public String[] getValues() {
		return values;
	}
}
