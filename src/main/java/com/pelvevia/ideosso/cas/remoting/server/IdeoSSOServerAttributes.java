/*
 * Keeps named attributes, each holding string values, in a map keyed by attribute name; the
 * response beans inherit it through IdeoSSOServerResponse, and the class is Serializable.
 * Attributes can be set one at a time, replaced all at once from an array, or exchanged as a plain
 * map whose values are a String for a single value or a String array otherwise. putAttributesMap
 * merges into the current entries instead of replacing them. A name maps to at most one attribute,
 * so a later put under the same name overwrites the earlier one.
 */
package com.pelvevia.ideosso.cas.remoting.server;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bean parent pour gérer les attributs des différents bean de IdeoSSOServer.
 * <br/>
 * Les attributs sont donc gérés à travers un Map (clef=nom de l'attribut, valeur=attribut)
 * @see com.pelvevia.ideosso.cas.remoting.server.IdeoSSOServer
 * @see com.pelvevia.ideosso.cas.remoting.server.IdeoSSOServerAttribute
 */
public abstract class IdeoSSOServerAttributes implements Serializable {
	
	/**
	 * Les attributs sont gérés à travers un map de pairs (clef=nom de l'attribut, valeur=attribut)
	 */
	private Map<String, IdeoSSOServerAttribute> attributes = new HashMap<String, IdeoSSOServerAttribute>();
	
	public IdeoSSOServerAttributes() {
		super();
	}
	
	/**
	 * Array order follows the HashMap and is not stable. An entry stored as null by
	 * putAttributesMap shows up as a null element.
	 */
	public IdeoSSOServerAttribute[] getAttributes() {
		return attributes.values().toArray(new IdeoSSOServerAttribute[] {});
	}
	
	/**
	 * Every current attribute is discarded first, so a null array leaves the bean empty. Elements
	 * that share a name collapse to the last one.
	 */
	public void setAttributes(IdeoSSOServerAttribute[] attributes) {
		this.attributes = new HashMap<String, IdeoSSOServerAttribute>();
		if(null != attributes) {
			for(IdeoSSOServerAttribute att : attributes) {
				this.attributes.put(att.getName(), att);
			}
		}
	}
	
	public void setAttribute(IdeoSSOServerAttribute attribute) {
		this.attributes.put(attribute.getName(), attribute);
	}
	
	public void removeAttribute(String attributeName) {
		this.attributes.remove(attributeName);
	}
	
	public IdeoSSOServerAttribute getAttribute(String attributeName) {
		return this.attributes.get(attributeName);
	}
	
	/**
	 * Returns only the first value. Null covers an unknown name, a null entry and an attribute
	 * with no values, so callers cannot tell these cases apart.
	 */
	public String getAttributeValue(String attributeName) {
		IdeoSSOServerAttribute attribute = getAttribute(attributeName);
		if(null == attribute) {
			return null;
		}
		String[] values = attribute.getValues();
		if(( null == values) || ( 0 == values.length)) {
			return null;
		}
		return values[0];
	}

	public String[] getAttributeValues(String attributeName) {
		IdeoSSOServerAttribute attribute = getAttribute(attributeName);
		if(null == attribute) {
			return null;
		}
		return attribute.getValues();
	}

	/**
	 * Single values are unwrapped: ["a"] becomes "a", while ["a","b"] and an empty array stay
	 * arrays. A null entry or null values map to null.
	 */
	public Map<String, Object> getAttributesMap() {
		if(null == this.attributes) {
			return null;
		}
		HashMap<String, Object> ret = new HashMap<String, Object>();
		Set<Map.Entry<String, IdeoSSOServerAttribute>> entrySet = this.attributes.entrySet();
		Iterator<Map.Entry<String, IdeoSSOServerAttribute>> iter = entrySet.iterator();
		while(iter.hasNext()) {
			Map.Entry<String, IdeoSSOServerAttribute> entry = iter.next();
			String attName = entry.getKey();
			IdeoSSOServerAttribute aAtt = entry.getValue();			
			// putAttributesMap peut enregistrer un attribut null
			String[] attValues = (null == aAtt) ? null : aAtt.getValues();	
			if(null == attValues) {
				ret.put(attName, null);
			}
			else {				
				if(1 == attValues.length) {
					ret.put(attName, attValues[0]);
				}
				else {
					ret.put(attName, attValues);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Existing attributes not named in the map are kept. Values that are neither null, String,
	 * String[] nor Collection are skipped without error.
	 */
	public void putAttributesMap(Map<String, Object> attributes) {
		if(null == attributes) {
			return;
		}
		if(null == this.attributes) {
			this.attributes = new HashMap<String, IdeoSSOServerAttribute>();
		}
		Set<Map.Entry<String, Object>> entrySet = attributes.entrySet();
		Iterator<Map.Entry<String, Object>> iter = entrySet.iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String attName = entry.getKey();
			Object value = entry.getValue();
			if(null == value) {
				this.attributes.put(attName, null);
			}
			else if(value instanceof String) {
				this.attributes.put(attName, new IdeoSSOServerAttribute(attName, (String) value));
			}
			else if(value instanceof String[]) {
				this.attributes.put(attName, new IdeoSSOServerAttribute(attName, (String[]) value));
			}
			else if(value instanceof Collection<?>) {				
				// Collection elements are copied into a String array, so each element must be a
				// String.
				String[] attValues = ((Collection<?>) value).toArray(new String[] {});
				this.attributes.put(attName, new IdeoSSOServerAttribute(attName, attValues));
			}
		}
	}
}
