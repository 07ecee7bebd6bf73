package com.selvirio.common.db.copy;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An interface defining the API to perform bulk copy in/out operations with
 * an SQL database.
 */
public interface SqlBulkCopier {


	/** A char representing a newline */
	public static final char NEWLINE = '\n';


	/**
	 * Copies the values to the specified table.
	 * 
	 * @param converter The factory providing the copy-in values and their converter
	 * @return The number of rows copied
	 * @throws SQLException 
	 * @throws IOException 
	 * @see CopyInConverter
	 */
	public long copyIn(final CopyInInputStreamFactory converter) throws SQLException, IOException;


	/**
	 * Copies the values to the specified table.
	 * 
	 * @param tableName The table name
	 * @param fieldNames The field names
	 * @param stream The values (must match the number of field names per row)
	 * @return The number of rows inserted
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public long copyIn(final String tableName, final String[] fieldNames, final InputStream stream) throws SQLException, IOException;


	/**
	 * @return the separator
	 */
	public String getSeparator();


	/**
	 * @return the nullValue
	 */
	public String getNullValue();


	/**
	 * Escapes the specified value for use with this copier in an appropriate
	 * copy statement
	 * 
	 * @param value The value to escape
	 * @return The escaped value
	 */
	public String escapeString(final String value);

}
