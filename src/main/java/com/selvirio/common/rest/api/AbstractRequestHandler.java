package com.selvirio.common.rest.api;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.apache.cxf.phase.PhaseInterceptorChain;

public abstract class AbstractRequestHandler extends AbstractLoggingObject implements ContainerRequestFilter {

    /**
     * Gets the remote ip.
     *
     * @param httpRequest the http request
     * @return the remote ip
     * @throws UnknownHostException the unknown host exception
     */
    protected InetAddress getRemoteIp(HttpServletRequest httpRequest) throws UnknownHostException {
        // check if X-Forwarded-For is defined in the header by a proxy on this host or the local network
        if (httpRequest.getHeader("x-forwarded-for") != null && RequestUtils.isInternalProxy(httpRequest.getRemoteAddr())) {
            // read from x-forwarded-for instead
            return RequestUtils.toAddress(RequestUtils.getClientHop(httpRequest.getHeader("x-forwarded-for")));
        }
        // Without a forwarding header from an internal proxy, the socket peer address is used.
        // getByName parses an address literal without a lookup.
        return InetAddress.getByName(httpRequest.getRemoteAddr());
    }

    /**
     * Gets the remote ip.
     *
     * @param crc the request context
     * @return the remote ip
     * @throws UnknownHostException the unknown host exception
     */
    protected InetAddress getRemoteIp(ContainerRequestContext crc) throws UnknownHostException {
        HttpServletRequest httpRequest = null;
        Object obj = null;
        if (getLog().isDebugEnabled()) {
            getLog().debug("Looking for HttpServletRequest");
        }
        // If several properties hold a servlet request, the last one found wins.
        for (final String propName : crc.getPropertyNames()) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Checking property: {}", propName);
            }
            obj = crc.getProperty(propName);
            if (obj instanceof HttpServletRequest) {
                httpRequest = (HttpServletRequest) obj;
            }
        }
        if (httpRequest == null && PhaseInterceptorChain.getCurrentMessage() != null) {
            // CXF keeps the servlet request in the current message rather than in the context properties
            httpRequest = (HttpServletRequest) PhaseInterceptorChain.getCurrentMessage().get("HTTP.REQUEST");
        }
        // Fails instead of returning null when neither source holds the request.
        if (httpRequest == null) {
            throw new IllegalStateException("Could not determine HttpServletRequest");
        }
        return getRemoteIp(httpRequest);
    }
}
