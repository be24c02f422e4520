package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Request sent to authenticate a user by login and password; its values travel as attributes.
 */
public class LoginPasswordCredentialsRequest extends IdeoSSOServerRequest {

}
