/*
 * Runs each filter of the configured list against the same request context, in list order.
 */
package com.selvirio.common.rest.api;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

/**
 * <p>
 * Runs a list of request filters in order.
 * </p>
 * 
 */
public class ListContainerRequestFilter extends AbstractLoggingObject implements ContainerRequestFilter
{
    private List<ContainerRequestFilter> containerRequestFilters;

    public List<ContainerRequestFilter> getContainerRequestFilters()
    {
        return containerRequestFilters;
    }

    public void setContainerRequestFilters(List<ContainerRequestFilter> containerRequestFilters)
    {
        this.containerRequestFilters = containerRequestFilters;
    }

    @Override
    public void filter(ContainerRequestContext crc) throws IOException
    {
        // A null list makes this a no-op. The loop does not check whether an earlier filter
        // aborted the request, so later filters still run, and an IOException from one filter
        // stops the rest.
        if (getContainerRequestFilters() != null)
        {
            for (ContainerRequestFilter filter : getContainerRequestFilters())
            {
                filter.filter(crc);
            }
        }
    }
}
