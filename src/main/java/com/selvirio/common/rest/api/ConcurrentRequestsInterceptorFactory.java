/*
 * Builds a pre-invoke and post-invoke ConcurrentRequestsInterceptor pair that share one config, so
 * a slot acquired before invocation is released by its partner afterwards. Setters supply the
 * limits; init must run after them and before the getters, which return null until then. Calling
 * init again replaces the config, and the new interceptors start with fresh counts unrelated to
 * the old ones.
 */
package com.selvirio.common.rest.api;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.phase.PhaseInterceptor;

public class ConcurrentRequestsInterceptorFactory {

    /**
     * Global limit across all clients; leaving it unset keeps the global check off.
     */
    private Integer maxConcurrentRequests;
    private Integer maxClientRequests;
    private Long maxWaitTimeMs;

    private ConcurrentRequestInterceptorConfig config;
    private PhaseInterceptor<Message> preInterceptor;
    private PhaseInterceptor<Message> postInterceptor;

    public PhaseInterceptor<Message> getPreInterceptor() {
        return preInterceptor;
    }

    public PhaseInterceptor<Message> getPostInterceptor() {
        return postInterceptor;
    }

    public Integer getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(Integer maxConcurrentRequests) {
        if(maxConcurrentRequests == null) {
            throw new IllegalArgumentException("Request count cannot be null");
        }
        this.maxConcurrentRequests = maxConcurrentRequests;
    }

    public Integer getMaxClientRequests() {
        return maxClientRequests;
    }

    public void setMaxClientRequests(Integer maxClientRequests) {
        if(maxClientRequests == null) {
            throw new IllegalArgumentException("Request count cannot be null");
        }
        this.maxClientRequests = maxClientRequests;
    }

    public Long getMaxWaitTimeMs() {
        return maxWaitTimeMs;
    }

    public void setMaxWaitTimeMs(Long maxWaitTimeMs) {
        this.maxWaitTimeMs = maxWaitTimeMs;
    }

    public void init() {
        // Example: global 50, per client 5 and wait 2000 ms lets each IP run 5 requests at once,
        // with at most 50 across all clients, waiting up to 2 s in total for both slots.
        this.config = new ConcurrentRequestInterceptorConfig(getMaxConcurrentRequests(), getMaxClientRequests(), getMaxWaitTimeMs());
        this.preInterceptor = new ConcurrentRequestsInterceptor(config, Phase.PRE_INVOKE);
        this.postInterceptor = new ConcurrentRequestsInterceptor(config, Phase.POST_INVOKE);
    }
}
