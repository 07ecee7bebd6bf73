/*
 * Wraps a Jackson JAX-RS provider and hands every read and write call to whichever provider is
 * currently set, so swapping it through the setter changes behavior for later calls. The
 * no-argument constructor builds a provider whose mapper writes BigDecimal values in plain
 * notation, leaves out null-valued properties and treats transient fields as ignored properties.
 * The other constructor takes a ready provider as it is, with none of these settings applied.
 */
package com.selvirio.common.rest.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * <p>
 * Permits overriding default functions of the JSON provider. For example, by setting 
 * {@link JsonGenerator.Feature#WRITE_BIGDECIMAL_AS_PLAIN} it ensures numbers will be represented
 * as just a regular ol' number (vs. matissa and precision). This makes it easier to support
 * non-Java JSON readers that aren't aware of this potential discrepency.
 * </p>
 * 
 */
public class JacksonJsonProviderDelegate implements MessageBodyReader<Object>, MessageBodyWriter<Object>
{
    private JacksonJsonProvider jacksonJsonProvider;

    public JacksonJsonProviderDelegate()
    {
        // For example, new BigDecimal("1E+3") is written as 1000 rather than 1E+3, and a bean
        // whose field is null produces no key for that field at all.
        jacksonJsonProvider = new JacksonJsonProvider(new ObjectMapper()
                .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .enable(MapperFeature.PROPAGATE_TRANSIENT_MARKER));
    }

    public JacksonJsonProviderDelegate(JacksonJsonProvider jacksonJsonProvider) 
    {
        this.jacksonJsonProvider = jacksonJsonProvider;
    }

    public JacksonJsonProvider getJacksonJsonProvider()
    {
        return jacksonJsonProvider;
    }

    public void setJacksonJsonProvider(JacksonJsonProvider jacksonJsonProvider)
    {
        this.jacksonJsonProvider = jacksonJsonProvider;
    }
    
    @Override
    public boolean isReadable(Class<?> type, Type type1, Annotation[] antns, MediaType mt)
    {
        // Each overridden method calls the getter rather than reading the field, so a subclass
        // that overrides getJacksonJsonProvider also redirects all delegation.
        return getJacksonJsonProvider().isReadable(type, type1, antns, mt);
    }

    @Override
    public Object readFrom(Class<Object> type, Type type1, Annotation[] antns, MediaType mt,
            MultivaluedMap<String, String> mm, InputStream in) throws IOException, WebApplicationException
    {
        return getJacksonJsonProvider().readFrom(type, type1, antns, mt, mm, in);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type type1, Annotation[] antns, MediaType mt)
    {
        return getJacksonJsonProvider().isWriteable(type, type1, antns, mt);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type type1, Annotation[] antns, MediaType mt)
    {
        // Returns whatever the provider reports, and JAX-RS treats -1 as an unknown length.
        return getJacksonJsonProvider().getSize(t, type, type1, antns, mt);
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type type1, Annotation[] antns, MediaType mt,
            MultivaluedMap<String, Object> mm, OutputStream out) throws IOException, WebApplicationException
    {
        getJacksonJsonProvider().writeTo(t, type, type1, antns, mt, mm, out);
    }
}
