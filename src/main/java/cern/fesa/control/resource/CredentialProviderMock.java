package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

/**
 * Mock implementation of a credential provider useful for testing purpose
 */
public class CredentialProviderMock implements CredentialProvider {

	/*
	 * (non-Javadoc)
	 * @see cern.fesa.control.resource.CredentialProvider#isAdmin()
	 */
	@Override
	public boolean isAdmin() throws FesaException {
		// Always grants admin rights so tests can exercise admin-only paths.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see cern.fesa.control.resource.CredentialProvider#getUserName()
	 */
	@Override
	public String getUserName() throws FesaException {
		// Returns an empty name rather than null so callers that use it need no null check.
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see cern.fesa.control.resource.CredentialProvider#getPassword()
	 */
	@Override
	public String getPassword() throws FesaException {
		return "";
	}
}
