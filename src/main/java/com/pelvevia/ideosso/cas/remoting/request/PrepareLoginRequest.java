package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Request sent when preparing the IdeoSSO login view.
 */
public class PrepareLoginRequest extends IdeoSSOServerRequest {

}
