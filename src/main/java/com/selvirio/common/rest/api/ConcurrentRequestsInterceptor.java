/*
 * CXF interceptor that applies a shared ConcurrentRequestInterceptorConfig at the phase it was
 * built for. In pre-invoke it acquires a slot and, on failure, puts a 429 Too Many Requests
 * response on the exchange; in post-invoke it releases the slot. Any other phase throws a Fault
 * for each message. A pre-invoke instance also releases the slot when the chain faults.
 */
package com.selvirio.common.rest.api;

import javax.ws.rs.core.Response;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentRequestsInterceptor extends AbstractPhaseInterceptor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(ConcurrentRequestsInterceptor.class);

    private final ConcurrentRequestInterceptorConfig config;

    protected ConcurrentRequestsInterceptor(ConcurrentRequestInterceptorConfig config, String phase) {
        super(phase);
        this.config = config;
    }

    private Logger getLog() {
        return LOG;
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        // Switching on a String works because the Phase values are compile-time string constants,
        // matched by equals.
        switch (super.getPhase()) {
            case Phase.PRE_INVOKE:
                if(getLog().isTraceEnabled()) {
                    getLog().trace("Acquiring slot");
                }
                if(!config.acquireSlot(message)) {
                    if(getLog().isWarnEnabled()) {
                        getLog().warn("Slot could not be obtained");
                    }
                    final Response response = Response.status(Response.Status.TOO_MANY_REQUESTS).build();
                    message.getExchange().put(Response.class, response);
                }
                break;
            case Phase.POST_INVOKE:
                if(!config.releaseSlot(message)) {
                    if(getLog().isTraceEnabled()) {
                        getLog().trace("Slot was not released");
                    }
                }
                break;
            default:
                getLog().error("Invalid phase: " + super.getPhase());
                throw new Fault(new IllegalStateException("Invalid phase"));
        }
    }

    @Override
    public void handleFault(Message message) {
        // a fault skips the post-invoke phase, so the slot taken before the invocation is released here
        if(Phase.PRE_INVOKE.equals(super.getPhase())) {
            config.releaseSlot(message);
        }
    }
}
