package com.selvirio.common.rest.api;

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
        if (clientAddress == null || clientAddress.length() == 0 || "unknown"
                .equalsIgnoreCase(clientAddress))
        {
            clientAddress = httpRequest.getRemoteAddr();
        }

        clientAddress = clientAddress.split(",")[0];

        try
        {
            clientIp = InetAddress.getByName(clientAddress);
        }
        catch (UnknownHostException e)
        {
            LOG.warn("Failed to parse IP address {}, checking if IP:port", clientAddress, e);
            clientAddress = clientAddress.split(":")[0];
            clientIp = InetAddress.getByName(clientAddress);
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Client ip: " + clientIp + "(context = " + clientAddress + ")");
        }

        return clientIp;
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
        HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");

        return getRemoteIp(request);
    }
}
