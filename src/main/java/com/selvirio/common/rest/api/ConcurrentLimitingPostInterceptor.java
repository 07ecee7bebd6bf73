/*
 * Post-invoke half of the deprecated per-service limit: it returns the permit the matching
 * pre-invoke interceptor took. It must be built with parameters equal to that interceptor's so
 * both resolve the same cached semaphore and exchange key.
 */
package com.selvirio.common.rest.api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

@Deprecated
public class ConcurrentLimitingPostInterceptor extends AbstractConcurrentLimitingInterceptor {

    private final ConcurrentLimitingParameters params;

    public ConcurrentLimitingPostInterceptor(ConcurrentLimitingParameters params) {
        super(Phase.POST_INVOKE);
        if(params == null) {
            throw new IllegalArgumentException("Invalid parameters");
        }
        this.params = params;
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        try {
            InetAddress remoteAddress = RequestUtils.getRemoteIp(message);
            if(getLog().isTraceEnabled()) {
                getLog().trace("End request for service: {}, client {}", params.getServiceId(), remoteAddress);
            }
            final Semaphore sem = getSemaphore(params);
            // Removing the exchange entry and releasing only when it was present means a request
            // that timed out before invocation, or whose permit a fault handler already returned,
            // releases nothing, so each taken permit goes back at most once.
            if(message.getExchange().remove(PERMIT_KEY + params) != null) {
                sem.release();
            }
            if(getLog().isTraceEnabled()) {
                getLog().trace("Semaphore released, remaining permits {}", sem.availablePermits());
            }
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to obtain semaphore", e);
        } catch (UnknownHostException e) {
            throw new RuntimeException("Unable to determine client IP", e);
        }

    }
}
