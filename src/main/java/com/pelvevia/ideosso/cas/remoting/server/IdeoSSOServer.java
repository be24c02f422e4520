package com.pelvevia.ideosso.cas.remoting.server;

import com.pelvevia.ideosso.cas.remoting.exception.IdeoSSOServerException;
import com.pelvevia.ideosso.cas.remoting.request.FindPreviousConnectionsRequest;
import com.pelvevia.ideosso.cas.remoting.request.GrantServiceTicketRequest;
import com.pelvevia.ideosso.cas.remoting.request.KeepAliveTicketGrantingTicketRequest;
import com.pelvevia.ideosso.cas.remoting.request.LoginPasswordCredentialsRequest;
import com.pelvevia.ideosso.cas.remoting.request.LoginX509CredentialsRequest;
import com.pelvevia.ideosso.cas.remoting.request.LogoutRequest;
import com.pelvevia.ideosso.cas.remoting.request.ModifyPasswordRequest;
import com.pelvevia.ideosso.cas.remoting.request.PrepareLoginRequest;
import com.pelvevia.ideosso.cas.remoting.request.TicketExpiredRequest;
import com.pelvevia.ideosso.cas.remoting.request.ValidateServiceTicketRequest;
import com.pelvevia.ideosso.cas.remoting.response.FindPreviousConnectionsResponse;
import com.pelvevia.ideosso.cas.remoting.response.GrantServiceTicketResponse;
import com.pelvevia.ideosso.cas.remoting.response.KeepAliveTicketGrantingTicketResponse;
import com.pelvevia.ideosso.cas.remoting.response.LoginResponse;
import com.pelvevia.ideosso.cas.remoting.response.LogoutResponse;
import com.pelvevia.ideosso.cas.remoting.response.ModifyPasswordResponse;
import com.pelvevia.ideosso.cas.remoting.response.PrepareLoginResponse;
import com.pelvevia.ideosso.cas.remoting.response.TicketExpiredResponse;
import com.pelvevia.ideosso.cas.remoting.response.ValidateServiceTicketResponse;

import javax.ejb.Remote;

/**
 * Interface IdeoSSOServer
 * <br/>Centralise les méthodes d'authentification d'un OBS utilisateur auprès du SSO.
 */
@Remote
public interface IdeoSSOServer {

	/**
	 * Renvoie un challenge pour un login/password user
	 * @param request {@link PrepareLoginRequest}
	 * @return {@link PrepareLoginResponse}
	 * @throws {@link IdStorageException} {@link IdeoSSOServerException}
	 */
	public PrepareLoginResponse prepareLogin(PrepareLoginRequest request) throws IdeoSSOServerException;
	
	/**
	 * Authentification d'un utilisateur (login/password).
	 * @param request {@link LoginPasswordCredentialsRequest}
	 * @return {@link LoginResponse}
	 * @throws {@link IdStorageException} {@link IdeoSSOServerException}
	 */
	public LoginResponse loginClassique(LoginPasswordCredentialsRequest request) throws IdeoSSOServerException;

	/**
	 * Authentification d'un utilisateur (certificat X509).
	 * @param request {@link LoginX509CredentialsRequest}
	 * @return {@link LoginResponse}
	 * @throws {@link CertificatRevokeException} {@link IdeoSSOServerException}
	 */
	public LoginResponse loginLecteurCps(LoginX509CredentialsRequest request) throws IdeoSSOServerException;

	/**
	 * Déconnexion d'un utilisateur au SSO
	 * @param request {@link LogoutRequest}
	 * @return {@link LogoutResponse}
	 * @throws {@link IdStorageException} {@link IdeoSSOServerException}
	 */
	public LogoutResponse logout(LogoutRequest request) throws IdeoSSOServerException;

	/**
	 * Modification du mot de passe utilisateur
	 * @param request {@link ModifyPasswordRequest}
	 * @return {@link ModifyPasswordResponse}
	 * @throws {@link IdStorageException} {@link IdeoSSOServerException}
	 */
	public ModifyPasswordResponse modifyPassword(ModifyPasswordRequest request) throws IdeoSSOServerException;
	
	/**
	 * Renvoie un ST à partir d'un TGT donné.
	 * @param request {@link GrantServiceTicketRequest}
	 * @return {@link GrantServiceTicketResponse}
	 * @throws {@link TicketSSOExpiredException} {@link IdeoSSOServerException}
	 */
	public GrantServiceTicketResponse grantServiceTicket(GrantServiceTicketRequest request) throws IdeoSSOServerException;
	
	/**
	 * Request d'authentification
	 * @param request {@link ValidateServiceTicketRequest}
	 * @return {@link ValidateServiceTicketResponse}
	 * @throws {@link AuthenticationException} {@link PrincipalIdNotFoundException} {@link ServiceTicketExpiredException}
	 * 		{@link ServiceTicketInvalidException} {@link TicketSSOExpiredException} {@link IdeoSSOServerException}
	 */
	public ValidateServiceTicketResponse validateServiceTicket(ValidateServiceTicketRequest request) throws IdeoSSOServerException;
	
	/**
	 * Request de validation si ticket est expiré et en créer un nouveau à expiration par le keepalive
	 * @param request {@link KeepAliveTicketGrantingTicketRequest}
	 * @return {@link KeepAliveTicketGrantingTicketResponse}
	 * @throws {@link AuthenticationTicketExpiredException} {@link IdeoSSOServerException}
	 */
	public KeepAliveTicketGrantingTicketResponse keepAliveTicketGrantingTicket(KeepAliveTicketGrantingTicketRequest request) throws IdeoSSOServerException;
	
	/**
	 * Request de vérification d'expiration de ticket
	 * @param request {@link TicketExpiredRequest}
	 * @return {@link TicketExpiredResponse}
	 * @throws {@link AuthenticationTicketExpiredException} {@link IdeoSSOServerException}
	 */
	public TicketExpiredResponse isTicketExpired(TicketExpiredRequest request) throws IdeoSSOServerException;
	
	
	
	/**
	 * Permet de récuperer la trace des connexions à une application ou à toutes les applications en disposant qu'un ticket SSO.
	 * Note: LDAP IdStorage doit être activé
	 * @param request {@link FindPreviousConnectionsRequest}
	 * @return {@link FindPreviousConnectionsResponse}
	 * @throws {@link IdentityException}
	 */
	public FindPreviousConnectionsResponse findPreviousConnections(FindPreviousConnectionsRequest request) throws IdeoSSOServerException;
	
}
