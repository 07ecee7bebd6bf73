/*
 * Connects a factory to the table-level copyIn overload. It takes the factory's InputStream and,
 * only when available() reports bytes, passes the converter's table name, its field names and the
 * stream to the three-argument copyIn, returning that row count. The stream is closed in the
 * finally block whether or not the copy ran or threw.
 */
package com.selvirio.common.db.copy;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

/**
 * The default implementation of a {@link SqlBulkCopier}.
 */
public abstract class AbstractSqlBulkCopierImpl extends AbstractLoggingObject implements SqlBulkCopier {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public long copyIn(final CopyInInputStreamFactory factory) throws SQLException, IOException {
		if (getLog().isDebugEnabled()) {
			getLog().debug("Copying-in to {}, factory: {}", factory.getConverter().getTableName(), factory);
		}
		InputStream is = null;
		long copyCount = 0;
		try {
			is = factory.getInputStream();
			// An empty stream skips the database call entirely and returns 0, so a factory with
			// nothing appended costs no copy statement.
			if (is.available() > 0) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("{} bytes of copy-in data", is.available());
				}
				copyCount = copyIn(factory.getConverter().getTableName(), factory.getConverter().getCopyInFields(), is);
			} else {
				if (getLog().isDebugEnabled()) {
					getLog().debug("No data to copy in for table {}", factory.getConverter().getTableName());
				}
			}
		} finally {
			IOUtils.closeQuietly(is);
		}
		return copyCount;
	}


	
}
