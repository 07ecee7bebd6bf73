package com.selvirio.common.db.copy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * An interface to generate instances of InputStream for use with
 * copy statements.
 *
 * @param <T> The data type to append() to the InputStream
 * @see CopyInConverter
 * @see SqlBulkCopier
 */
public interface CopyInInputStreamFactory<T> {


	/**
	 * Appends the copy-in values for the specified object to the internally
	 * managed InputStream.
	 * 
	 * @param bulkCopier A helper instance to format the copy-in values
	 * @param objects The object(s) to be copied in
	 * @throws IOException If the values cannot be written
	 */
	public void append(SqlBulkCopier bulkCopier, T... objects) throws IOException;
	
	
	
	/**
	 * Appends the copy-in values for the specified object to the internally
	 * managed InputStream.  If the collection is empty, nothing is appended.
	 * 
	 * @param bulkCopier A helper instance to format the copy-in values
	 * @param objects The object(s) to be copied in
	 * @throws IOException If the values cannot be written
	 */
	public void append(SqlBulkCopier bulkCopier, Collection<T> objects) throws IOException;
	
	
	
	/**
	 * Returns the appended-to InputStream for use in copy-in statements.<br>
	 * 
	 * <strong>NOTE:</strong> This method is NOT thread safe with append() methods,
	 * see the class documentation.
	 * 
	 * @return The inputStream used to copy values in to the table
	 * @throws IOException If the InputStream cannot be created
	 */
	public InputStream getInputStream() throws IOException;



	/**
	 * @return the converter used to generate copy-in values
	 */
	public CopyInConverter<T> getConverter();
	
	
	
	/**
	 * Destroys this instance and releases any resources back to the system
	 */
	public void destroy();

}
