/*
 * Supplies the IP whitelist by reading one property from a named properties set held by a
 * PropertiesHolder. getWhitelist fetches the properties on every call and passes the chosen value
 * to parseProperty, which splits it into entries and turns each one into an IpAddressMatcher. The
 * holder, filename, key and separator must all be set before the first call. Nothing is cached, so
 * each call reflects the holder's current contents.
 */
package com.selvirio.common.rest.api;

import com.selvirio.common.properties.PropertiesHolder;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.util.IpAddressMatcher;

/**
 * Loads the IP whitelist from a properties file
 * 
 * 
 */
public class PropertiesIpWhiteListProvider extends AbstractLoggingObject implements IpWhitelistProvider
{
    private PropertiesHolder propertiesHolder;
    private String propertiesFilename;
    private String propertyKey;
    private String separatorCharacter;

    public String getSeparatorCharacter()
    {
        return separatorCharacter;
    }

    /**
     * Sets the character used to separate IPs in the property value
     * 
     * @param separatorCharacter
     */
    public void setSeparatorCharacter(String separatorCharacter)
    {
        this.separatorCharacter = separatorCharacter;
    }

    public PropertiesHolder getPropertiesHolder()
    {
        return propertiesHolder;
    }

    /**
     * The properties holder set upon initialization
     * 
     * @param propertiesHolder the propertiesHolder to set
     */
    public void setPropertiesHolder(PropertiesHolder propertiesHolder)
    {
        this.propertiesHolder = propertiesHolder;
    }

    public String getPropertiesFilename()
    {
        return propertiesFilename;
    }

    /**
     * The filename of the properties file request (as available to propertiesHolder)
     * 
     * @param propertiesFilename the propertiesFilename to set
     */
    public void setPropertiesFilename(String propertiesFilename)
    {
        this.propertiesFilename = propertiesFilename;
    }

    public String getPropertyKey()
    {
        return propertyKey;
    }

    /**
     * The property key used to retrieve the whitelist. The value of this property should be a list of IPs,
     * separated by getSeparatorCharacter
     * 
     * @param propertyKey the propertyKey to set
     */
    public void setPropertyKey(String propertyKey)
    {
        this.propertyKey = propertyKey;
    }

    private Set<IpAddressMatcher> parseProperty(String propValue)
    {
        Set<IpAddressMatcher> matcherSet = null;

        if (propValue != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Parsing property: " + propValue);
            }

            // String.split treats the separator as a regular expression, so characters such as "|"
            // or "." must be escaped to split literally. An empty trailing entry, as from "a,b,",
            // is dropped by split.
            String[] values = propValue.split(getSeparatorCharacter());
            if (getLog().isTraceEnabled())
            {
                getLog().trace(values.length + " values found");
            }

            matcherSet = new HashSet<IpAddressMatcher>(values.length);
            for (String value : values)
            {
                value = StringUtils.trim(value);
                if (StringUtils.isNotEmpty(value) && !value.contains("/"))
                {
                    value += value.contains(":") ? "/128" : "/32";
                }
                // Entries that are empty after trimming, as the middle one in "a,,b", are skipped
                // here.
                if (StringUtils.isNotEmpty(value))
                {
                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug("Found value: " + value);
                    }

                    try
                    {
                        // An entry the matcher rejects is logged and skipped, so one bad value
                        // does not drop the rest of the list.
                        IpAddressMatcher matcher = new IpAddressMatcher(value);
                        matcherSet.add(matcher);
                    }
                    catch (RuntimeException e)
                    {
                        getLog().warn("Ignoring invalid CIDR value: " + value);
                    }
                }
            }
        }
        else
        {
            // A missing property gives an empty set, so no caller is admitted through the list
            // itself.
            matcherSet = new HashSet<IpAddressMatcher>(0);
        }

        return matcherSet;
    }

    @Override
    public Set<IpAddressMatcher> getWhitelist()
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Getting whitelist.  Properties file = " + getPropertiesFilename() + ", key = " + getPropertyKey());
        }

        Properties props = getPropertiesHolder().getProperties(getPropertiesFilename());
        if (props == null)
        {
            // A missing properties set fails with an exception instead of returning an empty
            // whitelist.
            throw new IllegalStateException("No properties found");
        }

        return parseProperty(props.getProperty(getPropertyKey()));
    }
}
