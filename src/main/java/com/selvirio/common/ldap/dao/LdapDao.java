/*
 * Declares a single authentication operation over provider URIs, domain and credentials.
 */
package com.selvirio.common.ldap.dao;

import java.net.URI;

import org.springframework.dao.DataAccessException;

public interface LdapDao {

	/**
	 * Returns nothing, so failure can surface only as Spring's unchecked DataAccessException.
	 */
	void authenticate(URI[] providers, String domain, String user, String password) throws DataAccessException;
}
