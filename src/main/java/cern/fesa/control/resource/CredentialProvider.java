package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 *  A credential provider implementation gives the current user's credentials and access administration rights.
 */
public interface CredentialProvider {
	
	/**
	 * Tells if the user is an administrator
	 * @return true is admin or false if not
	 * @throws FesaException
	 */
	public boolean isAdmin() throws FesaException;

	/**
	 * Returns the username of the user using FESA
	 * @return the user name
	 * @throws FesaException
	 */
	public String getUserName() throws FesaException;

	/**
	 * Returns the user password
	 * @return the user password
	 * @throws FesaException
	 */
	public String getPassword() throws FesaException;	
}
