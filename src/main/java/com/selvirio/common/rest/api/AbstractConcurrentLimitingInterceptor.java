/*
 * Gives concurrency-limiting CXF interceptors a fair semaphore per distinct
 * ConcurrentLimitingParameters value, created on first request through a static Guava loading
 * cache. Subclasses call getSemaphore from their handlers. Because the cache is static, subclass
 * instances built with equal parameters, such as a pre-invoke and a post-invoke interceptor, draw
 * from and return permits to the same semaphore. PERMIT_KEY is the exchange key prefix that marks
 * a permit as taken.
 */
package com.selvirio.common.rest.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Deprecated
public abstract class AbstractConcurrentLimitingInterceptor extends AbstractPhaseInterceptor<Message> {

    // cache to store corresponding semaphores for each ConcurrentLimitingParameters
    private static final LoadingCache<ConcurrentLimitingParameters, Semaphore> semaphoreCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<ConcurrentLimitingParameters, Semaphore>() {
                @Override
                public Semaphore load(ConcurrentLimitingParameters concurrentLimitingParameters) throws Exception {
                    // A blank service id or a limit of zero or below is rejected and nothing is
                    // cached; Guava wraps this unchecked exception in an
                    // UncheckedExecutionException, not the declared ExecutionException.
                    if(StringUtils.isEmpty(concurrentLimitingParameters.getServiceId()) || concurrentLimitingParameters.getConcurrentLimit() <= 0) {
                        throw new IllegalArgumentException("Invalid concurrent parameters: " + concurrentLimitingParameters);
                    } else {
                        return new Semaphore(concurrentLimitingParameters.getConcurrentLimit(), true);
                    }
                }
            });

    // exchange key under which the pre-invoke interceptor records the permit it took
    protected static final String PERMIT_KEY = "ConcurrentLimiting.permit.";

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    public AbstractConcurrentLimitingInterceptor(String phase) {
        super(phase);
    }

    public AbstractConcurrentLimitingInterceptor(String id, String phase) {
        super(id, phase);
    }

    public AbstractConcurrentLimitingInterceptor(String phase, boolean uniqueId) {
        super(phase, uniqueId);
    }

    public AbstractConcurrentLimitingInterceptor(String id, String phase, boolean uniqueId) {
        super(id, phase, uniqueId);
    }

    /**
     * Gets the log.
     *
     * @return the log
     */
    protected Logger getLog() {
        return log;
    }

    protected Semaphore getSemaphore(ConcurrentLimitingParameters params) throws ExecutionException {
        if(getLog().isTraceEnabled()) {
            getLog().trace("Getting semaphore for parameters: {}", params);
        }
        return semaphoreCache.get(params);
    }
}
