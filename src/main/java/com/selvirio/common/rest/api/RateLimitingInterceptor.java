/*
 * Limits requests per client IP in the CXF pre-invoke phase. handleMessage resolves the caller's
 * address through RequestUtils, takes that address's Guava RateLimiter from a cache, which creates
 * it on first use, and tries to get one permit within maxWaitMs. When no permit comes in time, it
 * stores a 429 Too Many Requests response in the message exchange.
 */
package com.selvirio.common.rest.api;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.RateLimiter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Allows per-client rate-limiting within a CXF container. Uses Google's guava project for rate limiting.
 * </p>
 * 
 */
public class RateLimitingInterceptor extends AbstractPhaseInterceptor<Message>
{
    private static final Logger LOG = LoggerFactory.getLogger(RateLimitingInterceptor.class);

    private final Logger log;

    /**
     * Limiters are kept per address and dropped after ten minutes without access, so a client that
     * has been idle that long starts again with a new limiter.
     */
    private final LoadingCache<InetAddress, RateLimiter> limiterCache;

    private Double rate;
    private Long maxWaitMs = 30000L;
    
    public RateLimitingInterceptor()
    {
        super(Phase.PRE_INVOKE);

        log = LoggerFactory.getLogger(getClass());

        limiterCache = CacheBuilder.newBuilder()
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .build(new CacheLoader<InetAddress, RateLimiter>()
        {
            @Override
            public RateLimiter load(InetAddress inetAddress) throws Exception
            {
                // Values are per second
                if (getRate() == null)
                {
                    throw new IllegalStateException("No rate defined");
                }
                // The rate, in permits per second, is read when a limiter is built, so a later
                // setRate only affects addresses whose limiters are created afterwards. An unset
                // rate throws here, and Guava reports that from get as an unchecked
                // UncheckedExecutionException, which the catch below does not cover.
                return RateLimiter.create(getRate());
            }
        });
    }
    
    /**
     * @return the maxWaitMs
     */
    public Long getMaxWaitMs()
    {
        return maxWaitMs;
    }

    /**
     * @param maxWaitMs the maxWaitMs to set
     */
    public void setMaxWaitMs(Long maxWaitMs)
    {
        this.maxWaitMs = maxWaitMs;
    }

    public Double getRate()
    {
        return rate;
    }

    /**
     * @param rate the rate to set
     */
    public void setRate(Double rate)
    {
        this.rate = rate;
    }

    @Override
    public void handleMessage(Message message) throws Fault
    {
        try
        {
            InetAddress remoteAddress = RequestUtils.getRemoteIp(message);
            if (log.isTraceEnabled())
            {
                log.trace("Limiting request for client {}", remoteAddress);
            }

            RateLimiter requestLimiter = limiterCache.get(remoteAddress);

            // tryAcquire gives up at once if the permit could not be granted within the wait. With
            // rate 2.0 permits come 500 ms apart, so with the default 30000 ms a client that
            // already has about 60 requests waiting is refused immediately.
            if (!requestLimiter.tryAcquire(getMaxWaitMs(), TimeUnit.MILLISECONDS))
            {
                LOG.warn("Timeout on acquiring rate-limiter for IP {}", remoteAddress.getHostAddress());
                Response response = Response.status(Response.Status.TOO_MANY_REQUESTS).build();
                message.getExchange().put(Response.class, response);
            }
        }
        catch (UnknownHostException | ExecutionException e)
        {
            throw new RuntimeException("Failed to acquire rate limiter for client", e);
        }
    }
}
