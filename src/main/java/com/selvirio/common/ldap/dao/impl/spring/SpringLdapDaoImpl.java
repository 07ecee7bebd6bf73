/*
 * Authenticates a user against LDAP by building a fresh Spring LDAP context source for each call,
 * binding with the user's DN and password, and checking that the DN names an entry matching a
 * person-class filter. When an SSL socket factory is set, it switches the thread's context class
 * loader for the duration of the call and restores it afterwards. For an ldaps first URL, it also
 * passes the factory's class name and a connect timeout to JNDI. Authentication and name-not-found
 * errors propagate unchanged, while other failures are logged and rethrown as a
 * DataAccessException.
 */
package com.selvirio.common.ldap.dao.impl.spring;

import com.selvirio.common.ldap.dao.LdapDao;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.support.LdapUtils;

/**
 * LDAP authentication backed by Spring LDAP, optionally using a custom
 * SSL socket factory for ldaps connections.
 */
public class SpringLdapDaoImpl extends AbstractLoggingObject implements
		LdapDao {

	private static final String LDAPS_PROTOCOL = "ldaps";

	/**
	 * Connect timeout in milliseconds, kept as a string for the JNDI environment.
	 */
	private static final String LDAP_TIMEOUT = "5000";
	private SSLSocketFactory sslSocketFactory;

	protected void setCommonEnvironmentVariables(URI serverUri,
			Map<String, Object> env) throws KeyStoreException,
			NoSuchAlgorithmException {
		if (serverUri.getScheme().equalsIgnoreCase(LDAPS_PROTOCOL)) {
			if (this.getSslSocketFactory() != null) {
				// Only the class name goes into the environment, so JNDI creates its own instance
				// of that class rather than using this object.
				env.put("java.naming.ldap.factory.socket", getSslSocketFactory()
						.getClass().getName());
				env.put("com.sun.jndi.ldap.connect.timeout", LDAP_TIMEOUT);
			}
		}
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	private void authenticateWithLdapTemplate(URI[] urls, String searchBase, String userName,
			String password) throws DataAccessException {
		LdapContextSource cs = new LdapContextSource();
		LdapTemplate lt = null;

		String[] strUrls = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			strUrls[i] = urls[i].toString();
		}

		ClassLoader currentCL = null;

		try {
			// the socket factory class is loaded by name through the context class loader
			if (this.getSslSocketFactory() != null) {
				// The original loader is kept so the finally block can restore it; with no factory
				// it stays null and nothing is restored.
				currentCL = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(
						getSslSocketFactory().getClass().getClassLoader());
			}
			cs.setUrls(strUrls);
			cs.setUserDn(userName);
			cs.setPassword(password);
			cs.setBase(searchBase);

			Map<String, Object> props = new HashMap<>();
			// Only the first URL decides the SSL settings; an empty array fails here and is
			// wrapped as a resource failure below.
			this.setCommonEnvironmentVariables(urls[0],props);

			cs.setBaseEnvironmentProperties(props);
			cs.afterPropertiesSet();

			lt = new LdapTemplate(cs);
			lt.setIgnorePartialResultException(true);
			lt.afterPropertiesSet();

			// filter matching the person entry, searched from the given DN (relative to the base)
			AndFilter filter = new AndFilter();
			filter.and(new EqualsFilter("objectclass", "person"));

			// userName is a full DN made relative to the base, e.g. "cn=jo,ou=people,dc=ex,dc=org"
			// with base "dc=ex,dc=org" becomes "cn=jo,ou=people", searched with
			// "(objectclass=person)".
			if (!lt.authenticate(LdapUtils.removeFirst(LdapUtils.newLdapName(userName), cs.getBaseLdapName()),
					filter.encode(), password)) {
				throw new AuthenticationException(new javax.naming.AuthenticationException("Authentication failed for " + userName));
			}
		} catch (AuthenticationException | NameNotFoundException e) {
			// Caught first so these errors skip the logging and wrapping below.
			throw e;
		} catch (Exception e) {
			getLog().error("Unknown LDAP error", e);

			throw (e instanceof DataAccessException) ? (DataAccessException) e
					: new DataAccessResourceFailureException("Unknown LDAP error",
							e);
		} finally {
			if (currentCL != null) {
				Thread.currentThread().setContextClassLoader(currentCL);
			}

		}
	}

	@Override
	public void authenticate(URI[] urls, String searchBase, String userName,
			String password) throws DataAccessException {
		authenticateWithLdapTemplate(urls, searchBase, userName, password);
	}

}
