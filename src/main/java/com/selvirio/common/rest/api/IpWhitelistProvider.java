package com.selvirio.common.rest.api;

import java.util.Set;

import org.springframework.security.web.util.IpAddressMatcher;

/**
 * Supplies the IpAddressMatcher entries that make up the whitelist.
 */
public interface IpWhitelistProvider {

    /**
     * Returns a set of whitelisted IP matchers
     * @return set of whitelist matchers
     */
    Set<IpAddressMatcher> getWhitelist();
}
