/*
 * Lazily wires an XA data source from a provider into an injected Atomikos pooled bean, then hands
 * that bean out as the DataSource. getDataSource fills in and initializes the bean only while the
 * bean has no XA data source. close shuts the bean down and clears its XA data source, so the next
 * getDataSource builds it again. Replacing an already set provider, destroy, and a
 * database-information-change event whose name matches the bean's unique resource name all go
 * through close. getDataSource and close lock on the instance, and so does the synchronized event
 * handler, so all three share one lock.
 */
package com.selvirio.common.db.datasource.impl.atomikos;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.internal.AtomikosSQLException;
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.DatabaseInformationChangeEvent;
import com.selvirio.common.db.datasource.AbstractSingleDataSourceProviderImpl;
import com.selvirio.common.db.datasource.SingleXADataSourceProvider;

import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessResourceFailureException;

public class AtomikosSingleDataSourceProviderImpl
                                                 extends
                                                    AbstractSingleDataSourceProviderImpl
{



    /**
     * The bean returned as the DataSource; a null XA data source on it marks it as not yet, or no
     * longer, initialized.
     */
    private AtomikosDataSourceBean atomikosDataSourceBean;
    /**
     * Supplies the XADataSource that is wired into the bean on the first getDataSource after each
     * close.
     */
    private SingleXADataSourceProvider singleXADataSourceProvider;



    /**
     * @return the singleXADataSourceProvider
     */
    public SingleXADataSourceProvider getSingleXADataSourceProvider()
    {
        return singleXADataSourceProvider;
    }


    /**
     * @param singleXADataSourceProvider the singleXADataSourceProvider to set
     */
    public void setSingleXADataSourceProvider(SingleXADataSourceProvider singleXADataSourceProvider)
    {
        // If changes provider, close out existing
        if (this.singleXADataSourceProvider != null)
        {
            // Runs only when a provider was already set, so the first injection closes nothing;
            // the bean receives the new provider's XA source on the next getDataSource.
            close();
        }

        this.singleXADataSourceProvider = singleXADataSourceProvider;
    }


    /**
     * @return the atomikosDataSourceBean
     */
    public AtomikosDataSourceBean getAtomikosDataSourceBean()
    {
        return atomikosDataSourceBean;
    }


    /**
     * @param atomikosDataSourceBean the atomikosDataSourceBean to set
     */
    public void setAtomikosDataSourceBean(AtomikosDataSourceBean atomikosDataSourceBean)
    {
        this.atomikosDataSourceBean = atomikosDataSourceBean;
    }


    /**
     * Triggers the lazy setup eagerly, so warnings about missing pieces and init failures show up
     * at startup rather than on first use.
     */
    public void init()
    {
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Initializing");
        }

        // Init DataSource
        getDataSource();
    }



    /**
     * Returns the bean even when setup was skipped: null if no bean was injected, or an
     * uninitialized bean if the provider or its XA source is missing; those cases only log a
     * warning.
     */
    public DataSource getDataSource()
    {
        synchronized (this)
        {
            if (getAtomikosDataSourceBean() == null)
            {
                getLog().warn("AtomikosDataSourceBean has not been injected");
            }
            else if (getAtomikosDataSourceBean().getXaDataSource() == null)
            {
                // Get provider
                if (getSingleXADataSourceProvider() == null)
                {
                    getLog().warn("No SingleXADataSourceProvider provided");
                }
                else
                {
                    // Get xa
                    XADataSource xaDataSource = getSingleXADataSourceProvider().getXADataSource();
                    if (xaDataSource == null)
                    {
                        getLog().warn("No XADataSource returned by provider: " + getSingleXADataSourceProvider());
                    }
                    else
                    {
                        // Set Atomikos XA datasource
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Initializing AtomikosDataSourceBean, Name = " +
                                           getAtomikosDataSourceBean().getUniqueResourceName() + ", XADataSource = " +
                                           xaDataSource);
                        }
                        // The XA source must be set before init, and it is also the marker checked
                        // above, so later calls skip setup until close clears it.
                        getAtomikosDataSourceBean().setXaDataSource(xaDataSource);


                        // Init
                        try
                        {
                            getAtomikosDataSourceBean().init();
                        }
                        catch (AtomikosSQLException e)
                        {
                            getLog().error("Error on bean init", e);
                            // Wraps the checked Atomikos exception in Spring's unchecked
                            // data-access exception, so callers of getDataSource need no throws
                            // clause.
                            throw new DataAccessResourceFailureException("Error on connection init", e);
                        }
                    }
                }
            }
        }

        // Return
        AtomikosDataSourceBean dataSourceToReturn = getAtomikosDataSourceBean();
        if (getLog().isTraceEnabled())
        {
            getLog().trace("Returning DataSource: " + dataSourceToReturn);
        }
        return dataSourceToReturn;
    }



    public void close()
    {
        synchronized (this)
        {
            // Close
            if (getLog().isTraceEnabled() && atomikosDataSourceBean != null)
            {
                getLog().trace("Closing datasource.  Name = " + getAtomikosDataSourceBean().getUniqueResourceName());
            }
            if (atomikosDataSourceBean != null)
            {
                atomikosDataSourceBean.close();

                // Reset: the next getDataSource() gives the bean a new XADataSource and initializes it again
                atomikosDataSourceBean.setXaDataSource(null);
            }
        }
    }


    /**
     * Closes the pooled bean before the superclass teardown runs.
     */
    @Override
    public void destroy()
    {
        close();
        super.destroy();
    }


    /**
     * Invoked by a Guava EventBus this object is registered with; StringUtils.equals treats two
     * nulls as equal, so a bean with no unique resource name also matches an event whose database
     * name is null.
     */
    @Subscribe
    public synchronized void resetOnDatabaseInformationChange(DatabaseInformationChangeEvent evt)
    {
        // If this bean
        if (getAtomikosDataSourceBean() != null &&
            StringUtils.equals(getAtomikosDataSourceBean().getUniqueResourceName(), evt.getDatabaseName()))
        {
            // Close
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Information for database " + getAtomikosDataSourceBean().getUniqueResourceName() +
                               " changed, closing connection");
            }
            // Only closes; the connection is rebuilt lazily by the next getDataSource call.
            close();
        }
    }


}
