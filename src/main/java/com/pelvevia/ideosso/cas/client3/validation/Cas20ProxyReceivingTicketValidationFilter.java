package com.pelvevia.ideosso.cas.client3.validation;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;

/**
 * CAS 2.0 validation filter that reads the server's custom attributes: the
 * ticket is validated by {@link Cas20ServiceTicketWithAttributesValidator},
 * or by {@link Cas20ProxyTicketWithAttributesValidator} when acceptAnyProxy
 * or allowedProxyChains is set. The proxy receptor and the clean-up of the
 * proxy granting tickets stay the parent's.
 */
public class Cas20ProxyReceivingTicketValidationFilter extends
		org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter {

	/** Storage shared by the receptor, the clean-up and the validator. */
	private final ProxyGrantingTicketStorage proxyGrantingTicketStorage = new ProxyGrantingTicketStorageImpl();

	protected void initInternal(final FilterConfig filterConfig) throws ServletException {
		super.initInternal(filterConfig);
		setProxyGrantingTicketStorage(this.proxyGrantingTicketStorage);

		final String acceptAnyProxy = getPropertyFromInitParams(filterConfig, "acceptAnyProxy", null);
		final String allowedProxyChains = getPropertyFromInitParams(filterConfig, "allowedProxyChains", null);
		final String casServerUrlPrefix = getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null);
		final String encoding = getPropertyFromInitParams(filterConfig, "encoding", null);
		final Cas20ServiceTicketValidator validator;

		if (CommonUtils.isNotBlank(acceptAnyProxy) || CommonUtils.isNotBlank(allowedProxyChains)) {
			final Cas20ProxyTicketWithAttributesValidator v = new Cas20ProxyTicketWithAttributesValidator(casServerUrlPrefix);
			v.setAcceptAnyProxy(parseBoolean(acceptAnyProxy));
			v.setAllowedProxyChains(CommonUtils.createProxyList(allowedProxyChains));
			validator = v;
		} else {
			validator = new Cas20ServiceTicketWithAttributesValidator(casServerUrlPrefix);
		}
		validator.setProxyCallbackUrl(getPropertyFromInitParams(filterConfig, "proxyCallbackUrl", null));
		validator.setProxyGrantingTicketStorage(this.proxyGrantingTicketStorage);
		validator.setProxyRetriever(new Cas20ProxyRetriever(casServerUrlPrefix, encoding));
		validator.setRenew(parseBoolean(getPropertyFromInitParams(filterConfig, "renew", "false")));
		validator.setEncoding(encoding);
		validator.setHostnameVerifier(getHostnameVerifier(filterConfig));
		setTicketValidator(validator);
	}
}
