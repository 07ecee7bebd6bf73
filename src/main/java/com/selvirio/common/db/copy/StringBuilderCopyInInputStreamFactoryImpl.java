package com.selvirio.common.db.copy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;

import java.nio.charset.StandardCharsets;

/**
 * A {@link CopyInInputStreamFactory} implementation that uses StringBuilder and
 * ByteArrayInputStream to generate an InputStream without synchronized
 * access.
 *
 * @param <T> The object to copy in
 */
public class StringBuilderCopyInInputStreamFactoryImpl<T> extends AbstractCopyInInputStreamFactoryImpl<T> {


	/** The buffer to store copy-in values */
	private final StringBuilder sb;



	/**
	 * Creates a new instance
	 */
	public StringBuilderCopyInInputStreamFactoryImpl() {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Creating StringBuilder");
		}
		// StringBuilder is not synchronized, so one instance must not be filled from several
		// threads at once.
		sb = new StringBuilder();
	}



	@Override
	protected InputStream getInputStreamImpl() throws IOException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Returning string of length {} as InputStream", sb.length());
		}
		// Each call encodes the whole buffer into a new UTF-8 byte array, so the bytes briefly
		// exist alongside the text.
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}



	@Override
	protected boolean doCacheInputStream() {
		return false;
	}



	@Override
	protected OutputStream getOutputStreamImpl() {
		// Values reach the buffer only through appendString and appendNewline.
		throw new UnsupportedOperationException("OutputStream should not be used directly");
	}
	
	
	@Override
	protected void appendNewline() throws IOException {
		sb.append(SqlBulkCopier.NEWLINE);
	}



	@Override
	protected void appendString(final String value) throws IOException {
		sb.append(value);
	}
	
	
	
	
	
	
	
	
	
	
	
	
}
