package com.pelvevia.ideosso.cas.client3.authentication;

import java.util.Collection;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * Utilities for getting attributes from an AttributePrincipal.
 * 
 */
public final class AttributePrincipalUtils {
	/**
	 * Récupère la valeur d'un attribut à partir d'un AttributePrincipal.
	 * Si la valeur d'un attribut est une collection ou un tableau et si celle ci ne contient
	 * qu'une valeur alors elle retourne la valeur de cet attribut et non la collection ou le tableau.
	 * Ainsi, on n'a pas à tester le type de l'objet retourné et effectuer un traitement particulier.
	 * Elle permet donc une manipulation plus aisée des attributs cas.
	 * @param principal le principal CAS
	 * @param attrName le nom de l'attribut CAS
	 * @return Object la valeur
	 */
	public static Object getAttribute(AttributePrincipal principal,String attrName){
		Map<?,?> attributes= principal.getAttributes();
		
		// A principal without an attribute map is treated like a missing attribute.
		if(attributes==null) return null;

		Object value = attributes.get(attrName);
		
		// Single-element arrays and collections are unwrapped, for example ["a"] gives "a". Empty
		// or larger ones are returned as they are, so callers may still receive an empty array or
		// collection.
		if (value instanceof Object[]) {
			Object[] t = (Object[]) value;
			if(t.length==1){return t[0];}
			return t;
		}
		
		if (value instanceof Collection) {
			Collection<?> c = (Collection<?>) value;
			if(c.size()==1){return c.iterator().next();}
			return c;
		}
		
		return value;
	}
}
