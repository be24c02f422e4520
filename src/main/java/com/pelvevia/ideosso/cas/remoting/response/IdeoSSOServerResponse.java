package com.pelvevia.ideosso.cas.remoting.response;

import com.pelvevia.ideosso.cas.remoting.server.IdeoSSOServerAttributes;

/**
 * Bean parent de toutes les classes 'Response' de IdeoSSOServer.
 * @see com.pelvevia.ideosso.cas.remoting.server.IdeoSSOServer
 */
public abstract class IdeoSSOServerResponse extends IdeoSSOServerAttributes {
}
