package com.pelvevia.ideosso.cas.remoting.request;

/**
 * Request sent to modify a user's password; its values travel as attributes.
 */
public class ModifyPasswordRequest extends IdeoSSOServerRequest {

}
