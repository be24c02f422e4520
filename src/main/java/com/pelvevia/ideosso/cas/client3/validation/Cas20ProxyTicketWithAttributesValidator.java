/*
 * Validates CAS 2.0 proxy tickets through the jasig client, changing only how custom attributes
 * are parsed.
 */
package com.pelvevia.ideosso.cas.client3.validation;

import java.util.Map;

import org.jasig.cas.client.validation.Cas20ProxyTicketValidator;

public class Cas20ProxyTicketWithAttributesValidator extends Cas20ProxyTicketValidator {

	public Cas20ProxyTicketWithAttributesValidator(String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	/**
	 * Hands the response XML to Cas20AttributesUtils.
	 */
	protected Map extractCustomAttributes(final String xml) {
		return Cas20AttributesUtils.extractCustomAttributes(xml);
	}

}
