/*
 * Pre-invoke half of the deprecated per-service limit: it waits up to maxWaitMs for a permit from
 * the semaphore shared with the matching post-invoke interceptor. On success it records the
 * semaphore on the exchange under PERMIT_KEY plus the parameters. On timeout it puts a 429 Too
 * Many Requests response on the exchange and records nothing. The post-invoke interceptor or
 * handleFault later removes that record and releases the permit.
 */
package com.selvirio.common.rest.api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;

@Deprecated
public class ConcurrentLimitingPreInterceptor extends AbstractConcurrentLimitingInterceptor {

    private final ConcurrentLimitingParameters params;
    /**
     * Thirty seconds by default; read on every message, so a change applies to the next request.
     */
    private Long maxWaitMs = 30000L;

    public ConcurrentLimitingPreInterceptor(ConcurrentLimitingParameters params) {
        super(Phase.PRE_INVOKE);
        if(params == null) {
            throw new IllegalArgumentException("Invalid parameters");
        }
        this.params = params;
    }

    public Long getMaxWaitMs() {
        return maxWaitMs;
    }

    public void setMaxWaitMs(Long maxWaitMs) {
        this.maxWaitMs = maxWaitMs;
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        long startTimeMs = System.currentTimeMillis();
        try {
            InetAddress remoteAddress = RequestUtils.getRemoteIp(message);
            if(getLog().isTraceEnabled()) {
                getLog().trace("Start request for service: {}, client {}", params.getServiceId(), remoteAddress);
            }
            final Semaphore sem = getSemaphore(params);
            // Fair semaphore, so waiting requests are served in arrival order; with a limit of 5
            // and 5 requests in flight, a sixth blocks until one finishes or 30000 ms pass.
            boolean success = sem.tryAcquire(getMaxWaitMs(), TimeUnit.MILLISECONDS);
            if(!success) {
                getLog().warn("Timeout on acquiring semaphore for IP {}", remoteAddress.getHostAddress());
                final Response response = Response.status(Response.Status.TOO_MANY_REQUESTS).build();
                message.getExchange().put(Response.class, response);
            } else {
                // the post-invoke interceptor, or a fault, releases only a permit that was taken
                message.getExchange().put(PERMIT_KEY + params, sem);
            }
            if(getLog().isTraceEnabled()) {
                getLog().trace("Semaphore acquired in {} ms, remaining permits {}", (System.currentTimeMillis() - startTimeMs), sem.availablePermits());
            }
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to obtain semaphore", e);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted waiting for semaphore", e);
        } catch (UnknownHostException e) {
            throw new RuntimeException("Unable to determine client IP", e);
        }

    }

    @Override
    public void handleFault(Message message) {
        // Remove rather than get, so the same record cannot also trigger a release in the
        // post-invoke interceptor.
        final Semaphore sem = (Semaphore) message.getExchange().remove(PERMIT_KEY + params);
        if(sem != null) {
            sem.release();
        }
    }
}
