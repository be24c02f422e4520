/*
 * Validates CAS 2.0 service tickets through the jasig client; only custom attribute parsing
 * differs from the parent.
 */
package com.pelvevia.ideosso.cas.client3.validation;

import java.util.Map;

import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;

public class Cas20ServiceTicketWithAttributesValidator extends Cas20ServiceTicketValidator {

	public Cas20ServiceTicketWithAttributesValidator(String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	/**
	 * Uses the same attribute parser as the proxy validator.
	 */
	protected Map extractCustomAttributes(final String xml) {
		return Cas20AttributesUtils.extractCustomAttributes(xml);
	}

}
