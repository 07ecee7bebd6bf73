/*
 * Keeps two independent concurrency limits for CXF requests, one per client IP and one across all
 * clients, each as a semaphore paired with the set of servlet requests holding its permits.
 * acquireSlot takes the client permit first and then the global permit within one shared wait
 * budget. releaseSlot returns whichever permits the request is recorded as holding in those sets.
 * The request object on the message under "HTTP.REQUEST" is the marker tying the two calls
 * together, so both must see the same object. A null, zero or negative limit switches that check
 * off.
 */
package com.selvirio.common.rest.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;

import org.apache.cxf.message.Message;

public class ConcurrentRequestInterceptorConfig extends AbstractLoggingObject {

    /**
     * Null, zero or negative turns the per-client limit off; otherwise each client IP gets this
     * many concurrent slots.
     */
    final Integer maxClientRequests;
    final Integer maxGlobalRequests;
    /**
     * Total wait shared by the client and global acquisitions of one request, not a per-semaphore
     * timeout.
     */
    final Long maxWaitTimeMs;

    /**
     * Built only when a global limit is given; acquireSlot and releaseSlot touch it only when that
     * limit is above zero.
     */
    private ActiveRequests globalRequests;
    /**
     * Per-IP state, created on first use with maxClientRequests permits. An entry idle for five
     * minutes, or collected under memory pressure because values are soft, is rebuilt empty with
     * all permits free.
     */
    private final LoadingCache<InetAddress, ActiveRequests> clientRequestsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .softValues()
            .build(new CacheLoader<InetAddress, ActiveRequests>() {
                @Override
                public ActiveRequests load(InetAddress key) throws Exception {
                    return new ActiveRequests(maxClientRequests);
                }
            });

    protected ConcurrentRequestInterceptorConfig(Integer maxGlobalRequests, Integer maxClientRequests, Long maxWaitTimeMs) {
        this.maxGlobalRequests = maxGlobalRequests;
        if(this.maxGlobalRequests != null) {
            this.globalRequests = new ActiveRequests(this.maxGlobalRequests);
        }
        this.maxClientRequests = maxClientRequests;
        this.maxWaitTimeMs = maxWaitTimeMs;
        if(getLog().isTraceEnabled()) {
            getLog().trace("Initialized config, global request limit {}, per-client limit {}, max wait ms {}",
                    maxGlobalRequests, maxClientRequests, maxWaitTimeMs);
        }
    }

    private ServletRequest getRequest(Message message) {
        return (ServletRequest) message.get("HTTP.REQUEST");
    }

    protected boolean acquireSlot(Message message) {
        final ServletRequest request = getRequest(message);
        if(request == null) {
            throw new IllegalStateException("Request could not be determined");
        }
        // Three-state flags: null means the limit is off, true means acquired, false means timed
        // out.
        Boolean globalAcquired = null;
        Boolean clientAcquired = null;
        if(getLog().isTraceEnabled()) {
            getLog().trace("Acquiring slot");
        }
        final long startAtMs = System.currentTimeMillis();
        try {
            long maxWaitMs = maxWaitTimeMs;
            if(maxClientRequests != null && maxClientRequests > 0) {
                final InetAddress clientIp = RequestUtils.getRemoteIp(message);
                final ActiveRequests clientRequests = clientRequestsCache.get(clientIp);
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Attempting to acquire client slot for {}, current slots available: {}, max wait {} ms",
                            clientIp.getHostAddress(), clientRequests.getSemaphore().availablePermits(), maxWaitMs);
                }
                clientAcquired = clientRequests.getSemaphore().tryAcquire(maxWaitMs, TimeUnit.MILLISECONDS);
                if(clientAcquired) {
                    // The request is recorded only after its permit is granted, which lets
                    // releaseSlot tell a held slot from one never obtained.
                    clientRequests.getActiveRequests().add(request);
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Client active requests now: {}", clientRequests.getActiveRequests());
                    }
                }
                // Example: with a 1000 ms budget and 300 ms spent waiting for the client slot, the
                // global wait gets the remaining 700 ms; if the client wait used it all, the
                // remainder is zero or negative and tryAcquire then does not wait.
                maxWaitMs -= System.currentTimeMillis() - startAtMs;
            }
            if(getLog().isTraceEnabled()) {
                getLog().trace("Client slot obtained: {}", clientAcquired);
            }
            // The global slot is tried only when the client slot was granted or is not limited, so
            // a client over its own limit never consumes a global permit.
            if((clientAcquired == null || clientAcquired) && maxGlobalRequests != null && maxGlobalRequests > 0) {
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Attempting to acquire global slot, current slots available: {}, max wait {} ms",
                            globalRequests.getSemaphore().availablePermits(), maxWaitMs);
                }
                globalAcquired = globalRequests.getSemaphore().tryAcquire(maxWaitMs, TimeUnit.MILLISECONDS);
                if(globalAcquired) {
                    globalRequests.getActiveRequests().add(request);
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Global active requests now: {}", globalRequests.getActiveRequests());
                    }
                }
            }
            if(getLog().isTraceEnabled()) {
                getLog().trace("Global slot obtained: {}", globalAcquired);
            }
        } catch (ExecutionException e) {
            throw new IllegalStateException("Failed to obtain client semaphore", e);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Failed to determine client IP", e);
        } catch(InterruptedException e){
            if(getLog().isTraceEnabled()) {
                getLog().trace("Interrupted on wait", e);
            }
            // Restores the interrupt flag that tryAcquire cleared, so callers further up can still
            // see it, and reports failure instead of throwing.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            if(getLog().isTraceEnabled()) {
                getLog().trace("Global slot obtained {}, client {}, after {} ms", globalAcquired, clientAcquired, (System.currentTimeMillis() - startAtMs));
            }
        }
        // Example: client true and global false gives false; client null (off) and global true
        // gives true.
        return (globalAcquired == null || globalAcquired) && (clientAcquired == null || clientAcquired);
    }

    /**
     * Returns each permit this request holds, judged by whether its request object is in the sets,
     * so a call for a request that timed out, or a second call for the same request, releases
     * nothing.
     */
    protected boolean releaseSlot(Message message) {
        final ServletRequest request = getRequest(message);
        if(request == null) {
            throw new IllegalStateException("Request could not be determined");
        }
        boolean globalReleased = false;
        boolean clientReleased = false;
        if(getLog().isTraceEnabled()) {
            getLog().trace("Releasing slot");
        }
        try {
            if(maxClientRequests != null && maxClientRequests > 0) {
                final InetAddress clientIp = RequestUtils.getRemoteIp(message);
                final ActiveRequests clientRequests = clientRequestsCache.get(clientIp);
                // Checking membership before releasing keeps the semaphore from gaining permits
                // through releases that have no matching acquire.
                if(clientRequests.getActiveRequests().contains(request)) {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Releasing client slot for {}", clientIp.getHostAddress());
                    }
                    clientRequests.getActiveRequests().remove(request);
                    clientRequests.getSemaphore().release();
                    clientReleased = true;
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("New client {} slots available: {}, active requests: {}",
                                clientIp.getHostAddress(), clientRequests.getSemaphore().availablePermits(), clientRequests.getActiveRequests());
                    }
                } else {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Request never obtained a client slot");
                    }
                    clientReleased = true;
                }
            } else {
                clientReleased = true;
            }
        } catch (ExecutionException e) {
            throw new IllegalStateException("Failed to obtain client semaphore", e);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Failed to determine client IP", e);
        } finally {
            // In the finally block so the global slot is returned even when the client IP cannot
            // be resolved or the client cache load fails.
            if(maxGlobalRequests != null && maxGlobalRequests > 0) {
                if(globalRequests.getActiveRequests().contains(request)) {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Releasing global count");
                    }
                    globalRequests.getActiveRequests().remove(request);
                    globalRequests.getSemaphore().release();
                    globalReleased = true;
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("New global slots available: {}, active requests", globalRequests.getSemaphore().availablePermits(),
                                globalRequests.getActiveRequests());
                    }
                } else {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Request never obtained a global slot");
                    }
                    globalReleased = true;
                }
            } else {
                globalReleased = true;
            }
        }
        return globalReleased | clientReleased;
    }



    /**
     * Pairs a non-fair semaphore with a concurrent set of the requests now holding its permits;
     * the set lets a release be matched to an earlier acquire.
     */
    private class ActiveRequests {

        private Semaphore semaphore;
        private Set<ServletRequest> activeRequests;

        private ActiveRequests(int count) {
            this.semaphore = new Semaphore(count);
            this.activeRequests = Sets.newConcurrentHashSet();
        }

        public Semaphore getSemaphore() {
            return semaphore;
        }

        public void setSemaphore(Semaphore semaphore) {
            this.semaphore = semaphore;
        }

        public Set<ServletRequest> getActiveRequests() {
            return activeRequests;
        }

        public void setActiveRequests(Set<ServletRequest> activeRequests) {
            this.activeRequests = activeRequests;
        }
    }
}
