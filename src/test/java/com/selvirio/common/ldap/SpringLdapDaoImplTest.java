/*
 * Checks SpringLdapDaoImpl.authenticate against an in-memory UnboundID directory listening on
 * loopback. The directory holds one person with a password and one non-person entry with the same
 * password. A bind that succeeds must return quietly, and every refusal must surface as Spring's
 * AuthenticationException.
 */
package com.selvirio.common.ldap;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvirio.common.ldap.dao.impl.spring.SpringLdapDaoImpl;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.net.URI;
import org.junit.jupiter.api.Test;
import org.springframework.ldap.AuthenticationException;

class SpringLdapDaoImplTest {

    @Test
    void authenticatesAgainstDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take any free port. The URL below reads it back through
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: Lee",
                "userPassword: right");
        // The service entry has the right password but no person class, so only the entry's kind
        // can cause the refusal asserted below.
        directory.add("dn: cn=service,dc=example,dc=com", "objectClass: applicationProcess", "objectClass: simpleSecurityObject",
                "cn: service", "userPassword: right");
        directory.startListening();
        try {
            URI[] urls = {URI.create("ldap://127.0.0.1:" + directory.getListenPort())};
            SpringLdapDaoImpl dao = new SpringLdapDaoImpl();
            dao.authenticate(urls, "dc=example,dc=com", "uid=ann,dc=example,dc=com", "right");
            assertThrows(AuthenticationException.class, () -> dao.authenticate(urls, "dc=example,dc=com", "uid=ann,dc=example,dc=com", "wrong"));
            assertThrows(AuthenticationException.class, () -> dao.authenticate(urls, "dc=example,dc=com", "uid=bob,dc=example,dc=com", "right"));
            assertThrows(AuthenticationException.class, () -> dao.authenticate(urls, "dc=example,dc=com", "cn=service,dc=example,dc=com", "right"),
                    "an entry that is no person is refused");
        } finally {
            // Passing true also closes any client connections still open, so the listener does not
            // outlive the test.
            directory.shutDown(true);
        }
    }
}
