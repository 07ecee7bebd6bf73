/*
 * Value object naming a service and its concurrent request limit; the deprecated limiting
 * interceptors use it as the semaphore cache key and, through toString, as the suffix of the
 * exchange key for a taken permit.
 */
package com.selvirio.common.rest.api;

import com.google.common.base.Objects;

@Deprecated
public class ConcurrentLimitingParameters {

    private String serviceId;
    private int concurrentLimit;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public int getConcurrentLimit() {
        return concurrentLimit;
    }

    public void setConcurrentLimit(int concurrentLimit) {
        this.concurrentLimit = concurrentLimit;
    }

    /**
     * Equality and hash both read both mutable fields, so an instance must not change once used as
     * a key, or lookups will miss the entry stored under its old hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConcurrentLimitingParameters that = (ConcurrentLimitingParameters) o;

        return concurrentLimit == that.concurrentLimit && Objects.equal(serviceId, that.serviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serviceId, concurrentLimit);
    }

    @Override
    public String toString() {
        return "ConcurrentLimitingParameters{" +
                "serviceId='" + serviceId + '\'' +
                ", concurrentLimit=" + concurrentLimit +
                '}';
    }
}
