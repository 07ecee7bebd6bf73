package com.selvirio.common.rest.api;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * General utility functions for dealing with RESTful requests
 * </p>
 * 
 */
public class RequestUtils
{
    private static final Logger LOG = LoggerFactory.getLogger(RequestUtils.class);

    /**
     * Returns the requesting client's IP address
     * 
     * @param httpRequest
     * @return
     * @throws UnknownHostException Thrown if no valid client address could be found
     */
    public static InetAddress getRemoteIp(HttpServletRequest httpRequest) throws UnknownHostException
    {
        InetAddress clientIp = null;

        if (httpRequest == null)
        {
            throw new UnknownHostException("Could not determine client IP address");
        }

        // The first header that is present, non-empty and not "unknown" is used.
        String clientAddress = httpRequest.getHeader("X-Forwarded-For");
        // check if it's valid first
        if (clientAddress == null || clientAddress.length() == 0 || "unknown"
                .equalsIgnoreCase(clientAddress))
        {
            clientAddress = httpRequest.getHeader("Proxy-Client-IP");
        }
        if (clientAddress == null || clientAddress.length() == 0 || "unknown"
                .equalsIgnoreCase(clientAddress))
        {
            clientAddress = httpRequest.getHeader("WL-Proxy-Client-IP");
        }
        if (clientAddress == null || clientAddress.length() == 0 || "unknown"
                .equalsIgnoreCase(clientAddress))
        {
            clientAddress = httpRequest.getHeader("HTTP_CLIENT_IP");
        }
        if (clientAddress == null || clientAddress.length() == 0 || "unknown"
                .equalsIgnoreCase(clientAddress))
        {
            clientAddress = httpRequest.getHeader("HTTP_X_FORWARDED_FOR");
        }
        // the headers are only trusted when they come from a proxy on this host or the local network
        if (clientAddress == null || clientAddress.length() == 0 || "unknown"
                .equalsIgnoreCase(clientAddress) || !isInternalProxy(httpRequest.getRemoteAddr()))
        {
            clientAddress = httpRequest.getRemoteAddr();
        }

        // Applied to the remote address too. A value without commas comes back trimmed.
        clientAddress = getClientHop(clientAddress);

        try
        {
            clientIp = toAddress(clientAddress);
        }
        catch (UnknownHostException e)
        {
            LOG.warn("Failed to parse IP address {}, checking if IP:port", clientAddress, e);
            clientAddress = clientAddress.split(":")[0];
            clientIp = toAddress(clientAddress);
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Client ip: " + clientIp + "(context = " + clientAddress + ")");
        }

        return clientIp;
    }

    /**
     * Returns the client of a comma-separated forwarding list: the last hop that is not an internal proxy
     * 
     * @param forwardedFor
     * @return
     */
    static String getClientHop(String forwardedFor)
    {
        String[] hops = forwardedFor.split(",");
        int hop = hops.length - 1;
        while (hop > 0 && isInternalProxy(hops[hop].trim()))
        {
            hop--;
        }
        return hops[hop].trim();
    }

    /**
     * Returns <code>true</code> for an IP address on this host or the local network
     * 
     * @param address
     * @return
     */
    static boolean isInternalProxy(String address)
    {
        // Host names return false, so no name lookup takes place.
        if (!InetAddresses.isInetAddress(address))
        {
            return false;
        }
        InetAddress proxy = InetAddresses.forString(address);
        return proxy.isLoopbackAddress() || proxy.isSiteLocalAddress() || proxy.isLinkLocalAddress();
    }

    /**
     * Returns the address of an IP literal, without a name lookup
     * 
     * @param address
     * @return
     * @throws UnknownHostException Thrown if the value is no IP address
     */
    static InetAddress toAddress(String address) throws UnknownHostException
    {
        if (!InetAddresses.isInetAddress(address))
        {
            throw new UnknownHostException("Not an IP address: " + address);
        }
        // Only parses literals, never resolving names.
        return InetAddresses.forString(address);
    }

    /**
     * Returns the requesting client's IP address
     * 
     * @param message
     * 
     * @return
     * @throws UnknownHostException Thrown if no valid client address could be found
     */
    public static InetAddress getRemoteIp(Message message) throws UnknownHostException
    {
        // A missing request goes to the overload above, which throws UnknownHostException.
        HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");

        return getRemoteIp(request);
    }
}
