/*
 * Decides for each request whether the caller's IP may proceed, and aborts the request if not.
 * filter asks isIpAllowed, which admits loopback sources when implicitLocalHost is set and
 * otherwise walks the matchers returned by the provider, stopping at the first match. A denied
 * request is aborted with 403 Forbidden, and an address that cannot be resolved gets 500. The
 * provider's list is fetched on every check, so a change it reports takes effect on the next
 * request.
 */
package com.selvirio.common.rest.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

import org.springframework.security.web.util.IpAddressMatcher;

/**
 * <p>Verifies requests from specific IP addresses. By default, connections from the local host (<i>127.0.0.1</i>) are allowed.</p>
 * 
 */
public class IpWhitelistRequestHandler extends AbstractRequestHandler
{
    private IpWhitelistProvider ipWhitelistProvider;
    private boolean implicitLocalHost = true;

    /**
     * Returns <code>true</code> if requests from the local host are allowed.
     * 
     * @return
     */
    public boolean isImplicitLocalHost()
    {
        return implicitLocalHost;
    }

    /**
     * Allows requests from the localhost
     * @param implicitLocalHost
     */
    public void setImplicitLocalHost(boolean implicitLocalHost)
    {
        this.implicitLocalHost = implicitLocalHost;
    }

    public IpWhitelistProvider getIpWhitelistProvider()
    {
        return ipWhitelistProvider;
    }

    public void setIpWhitelistProvider(IpWhitelistProvider ipWhitelistProvider)
    {
        this.ipWhitelistProvider = ipWhitelistProvider;
    }

    private boolean isIpAllowed(ContainerRequestContext crc) throws UnknownHostException
    {
        InetAddress sourceIp = getRemoteIp(crc);

        if (getLog().isDebugEnabled())
        {
            getLog().debug("Checking whether request from " + sourceIp + " is allowed");
        }

        boolean allowed = sourceIp.isLoopbackAddress() && isImplicitLocalHost();

        if (!allowed && getIpWhitelistProvider() != null)
        {
            for (IpAddressMatcher matcher : getIpWhitelistProvider().getWhitelist())
            {
                if (getLog().isDebugEnabled())
                {
                    getLog().debug("Checking if " + matcher + " contains " + sourceIp);
                }

                if (matcher.matches(sourceIp.getHostAddress()))
                {
                    allowed = true;
                    break;
                }
            }
        }
        else if (getIpWhitelistProvider() == null)
        {
            if (getLog().isWarnEnabled())
            {
                getLog().warn("No IP whitelist provider found.  All access attempts will be denied");
            }
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug("IP allowed: " + allowed);
        }

        return allowed;
    }

    @Override
    public void filter(ContainerRequestContext crc) throws IOException
    {
        Response response = null;

        try
        {
            if (!isIpAllowed(crc))
            {
                response = Response.status(Response.Status.FORBIDDEN).build();
            }
        }
        catch (UnknownHostException e)
        {
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        if (response != null)
        {
            // When response is still null the request is not aborted and carries on to the next
            // filter or the resource.
            crc.abortWith(response);
        }
    }
}
