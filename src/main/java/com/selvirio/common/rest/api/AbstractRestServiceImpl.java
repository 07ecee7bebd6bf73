/*
 * Base for REST service implementations that builds JAX-RS responses with an Expires header a
 * fixed interval ahead of the current time, and wraps exceptions in RequestError entities. The
 * interval is read from defaultExpirationTimeMs on each response, so a setter change applies to
 * later responses. It also holds an injectable scheduled executor factory and hands client IP
 * lookup to RequestUtils.
 */
package com.selvirio.common.rest.api;

import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.executorservice.ScheduledExecutorServiceFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public abstract class AbstractRestServiceImpl extends AbstractEventBusUser {

    /** Default expiration time in ms */
    private long defaultExpirationTimeMs = 300000L;
    private ScheduledExecutorServiceFactory scheduledExecutorServiceFactory;

    /**
     * Returns a {@link ScheduledExecutorServiceFactory}
     * @return {@link ScheduledExecutorServiceFactory}
     */
    public ScheduledExecutorServiceFactory getScheduledExecutorServiceFactory() {
        return scheduledExecutorServiceFactory;
    }

    /**
     * Sets the {@link ScheduledExecutorServiceFactory}
     * @param scheduledExecutorServiceFactory factory to set
     */
    public void setScheduledExecutorServiceFactory(ScheduledExecutorServiceFactory scheduledExecutorServiceFactory) {
        this.scheduledExecutorServiceFactory = scheduledExecutorServiceFactory;
    }

    public long getDefaultExpirationTimeMs() {
        return defaultExpirationTimeMs;
    }

    public void setDefaultExpirationTimeMs(long defaultExpirationTimeMs) {
        this.defaultExpirationTimeMs = defaultExpirationTimeMs;
    }

    /**
     * Pre-process response
     */
    protected Response createResponse(Object entity, Response.Status status) {
        // Expires is now plus the interval: at a clock reading of 1,000,000 ms with the default
        // 300000, the header carries the instant 1,300,000 ms.
        return Response.status(status).expires(new Date(System.currentTimeMillis() + getDefaultExpirationTimeMs()))
                .entity(entity).build();
    }

    /**
     * Pre-process error response
     */
    protected Response createErrorResponse(Exception e, Response.Status status) {
        // Only the exception's localized message reaches the body; its type and stack trace do
        // not.
        return Response.status(status).expires(new Date(System.currentTimeMillis() + getDefaultExpirationTimeMs()))
                .entity(new RequestError(e.getLocalizedMessage())).build();
    }

    /**
     * Convenience to get remote ip
     */
    protected InetAddress getRemoteIp(HttpServletRequest httpRequest) throws UnknownHostException {
        return RequestUtils.getRemoteIp(httpRequest);
    }

}
