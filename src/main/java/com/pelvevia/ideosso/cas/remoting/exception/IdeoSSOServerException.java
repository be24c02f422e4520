package com.pelvevia.ideosso.cas.remoting.exception;

/**
 * Exception reported to the <code>IdeoSSO</code> clients.
 * <p>
 * The message of the exception is its local code; {@link #getPrefixCode()} prefixes it
 * with the simple name of the exception class.
 * </p>
 */
public final class IdeoSSOServerException extends Exception {

  /**
   * Default constructor.
   */
  public IdeoSSOServerException() {
    // Leaves the message null, so getLocalCode returns null and getPrefixCode ends in "null".
    super();
  }
  
  /**
   * Containment constructor.
   * 
   * @param localCode
   *           Local code of the exception.
   * @param cause
   *           Caught exception (not kept).
   */
  public IdeoSSOServerException(final String localCode, final Throwable cause) {
    // The cause is not passed on, so getCause() stays null.
    super(localCode);
  }

  /**
   * Local (or server side) point of view exception reporting constructor.
   * 
   * @param localCode
   *           local code of the exception.
   */
  public IdeoSSOServerException(final String localCode) {
    super(localCode);
  }

  /**
   * Remote point of view exception reporting constructor.
   * 
   * @param cause
   *           cause exception whose message becomes the local code.
   */
  public IdeoSSOServerException(final Throwable cause) {
    // Only the cause's message is kept. A null cause throws NullPointerException here.
    super(cause.getMessage());
  }

  // ------ Accesseurs ------
  
  /**
   * Getter du code local.
   * 
   * @return le code local
   */
  public String getLocalCode() {
    return getMessage();
  }

  /**
   * Getter du code local prefixe par le nom de l'exception.
   * 
   * @return le code local prefixe par le nom de l'exception.
   */
  public String getPrefixCode() {
    // For example, local code "auth.failed" gives "IdeoSSOServerException.auth.failed". The class
    // is final, so the prefix never varies.
    final StringBuilder prefixedCode = new StringBuilder(this.getClass().getSimpleName());
    prefixedCode.append('.');
    prefixedCode.append(getLocalCode());
    return prefixedCode.toString();
  }
}
