package com.selvirio.common.db.copy;

import com.google.common.util.concurrent.Monitor;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The template implementation of a CopyInInputStreamFactory which
 * is NOT thread-safe, but is thread aware.  It is NOT thread-safe because you
 * cannot safely call append() methods and getInputStream() methods simultaneously.
 * However, once the getInputStream() method has been called and subsequent
 * calls are all interacting with the same InputStream, it is thread-safe.
 *
 * @param <T> The data type to append() to the InputStream
 * @see CopyInConverter
 */
public abstract class AbstractCopyInInputStreamFactoryImpl<T> extends AbstractLoggingObject implements CopyInInputStreamFactory<T> {
	
	/**
	 * Each monitor guards one stream. getOutputStream() holds them one after the other, never
	 * together, so the two cannot deadlock against each other.
	 */
	private final Monitor oStreamMonitor = new Monitor();
	private final Monitor iStreamMonitor = new Monitor();
	private InputStream iStream = null;
	private OutputStream oStream = null;
	private CopyInConverter<T> copyInConverter;



	/**
	 * {@inheritDoc}
	 */
	@Override
	public CopyInConverter<T> getConverter() {
		return copyInConverter;
	}
	
	
	

	/**
	 * Sets the CopyInConverter used to copy-in values to the InputStream
	 * 
	 * @param copyInConverter The converter to use when copying-in objects
	 */
	public void setConverter(final CopyInConverter<T> copyInConverter) {
		this.copyInConverter = copyInConverter;
	}
	
	
	
	/**
	 * Subclasses must implement this method to generate and return an
	 * OutputStream to which (text) copy-in values can be written.
	 * 
	 * @return The OutputStream
	 * @throws IOException If there is a problem creating the OutputStream
	 */
	protected abstract OutputStream getOutputStreamImpl() throws IOException;



	/**
	 * Subclasses must implement this method to return the appropriate
	 * InputStream based on the OutputStream returned by getOutputStreamImpl().
	 * 
	 * @return The InputStream holding the written copy-in values
	 * @throws IOException If there is a problem creating the InputStream
	 */
	protected abstract InputStream getInputStreamImpl() throws IOException;



	/**
	 * Values are always encoded as UTF-8, whatever the platform default charset is.
	 */
	protected void appendString(final String value) throws IOException {
		getOutputStream().write(value.getBytes(StandardCharsets.UTF_8));
	}



	protected void appendNewline() throws IOException {
		getOutputStream().write(SqlBulkCopier.NEWLINE);
	}
	
	
	
	/**
	 * A null or blank conversion writes nothing, so the object adds no line. Trimming also strips
	 * any trailing newline before exactly one newline is added, so each object ends on its own
	 * line.
	 */
	private void append(String values) throws IOException {
		values = StringUtils.trimToNull(values);
		if (values != null) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Appending values: " + values);
			}
			appendString(values);
			if (values.charAt(values.length()-1) != SqlBulkCopier.NEWLINE) {
				appendNewline();
			}
		}
	}
	
	
	

	/**
	 * Returns the OutputStream in which written values are stored.  The first
	 * time you call this method, the actual OutputStream is opened;
	 * subsequent calls return the same OutputStream. <em>However</em> the
	 * OutputStream is not available once the InputStream is opened
	 * (you will receive an IllegalStateException).  After creating the
	 * OutputStream, this method is <em>not</em> thread-safe, as the same
	 * OutputStream will be returned to all callers and interleaved writing
	 * is likely not desired.
	 * 
	 * @return The OutputStream to which copy-in values can be written
	 * @throws IOException If there is a problem creating the OutputStream
	 * @throws IllegalStateException If the InputStream is already open
	 */
	protected OutputStream getOutputStream() throws IOException {
		// Once the InputStream exists, its content is fixed, so further writes are refused.
		iStreamMonitor.enter();
		try {
			if (iStream != null) {
				throw new IllegalStateException("Cannot get OutputStream, InputStream already open");
			}
		} finally {
			iStreamMonitor.leave();
		}
		oStreamMonitor.enter();
		try {
			if (oStream == null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Initializing OutputStream");
				}
				final OutputStream os = getOutputStreamImpl();
				// The stream is wrapped only if it is not already buffered. Buffered bytes reach
				// the underlying stream only when getInputStream() flushes.
				oStream = os instanceof BufferedOutputStream ? os : new BufferedOutputStream(os);
			}
		} finally {
			oStreamMonitor.leave();
		}
		return oStream;
	}

	
	
	/**
	 * Subclasses should override this method to disable caching of the InputStream
	 * created by getInputStreamImpl() when the getInputStream() method is called.
	 * 
	 * @return True to cache, false to not cache
	 */
	protected boolean doCacheInputStream() {
		return true;
	}
	

	

	/**
	 * Returns the InputStream from which SqlBulkCopier classes will retrieve
	 * copy-in values.  The first time this method is called, the InputStream
	 * is opened (from the OutputStream); subsequent calls return the same
	 * InputStream.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// The output is flushed and closed before reading so that every buffered byte is visible
		// to getInputStreamImpl(). It is then nulled so destroy() does not close it again.
		oStreamMonitor.enter();
		try {
			//oStream can be null if no values added
			if (oStream != null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Flushing and closing OutputStream on InputStream creation");
				}
				oStream.flush();
				IOUtils.closeQuietly(oStream);
				oStream = null;
			}
		} finally {
			oStreamMonitor.leave();
		}
		InputStream is = null;
		iStreamMonitor.enter();
		try {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Returning InputStream, allow caching: {}", doCacheInputStream());
			}
			is = getInputStreamImpl();
			// getInputStreamImpl() runs on every call, even when a cached stream is returned. When
			// caching, the first stream is read fully into memory, so available() reports its
			// whole length.
			if (doCacheInputStream()) {
				if (iStream == null) {
					iStream = IOUtils.toBufferedInputStream(is);
				}
				//use an available() InputStream
				is = iStream;
			}
		} finally {
			iStreamMonitor.leave();
		}
		return is;
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void append(final SqlBulkCopier bulkCopier, final T... objects) throws IOException {
		// A converter is required even when there are no objects. A null array is a no-op, and
		// each object becomes its own block of lines.
		if (getConverter() != null) {
			if (objects != null) {
				for (final T obj : objects) {
					if (getLog().isTraceEnabled()) {
						getLog().trace("Appending object: " + obj);
					}
					append(getConverter().getCopyInValues(obj, bulkCopier));
				}
			}
		} else {
			throw new IllegalStateException("No CopyInConverter defined, cannot append()");
		}
	}
	

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void append(final SqlBulkCopier bulkCopier, final Collection<T> objects) throws IOException {
		if (objects != null) {
			// The cast is unchecked but holds at runtime because T is erased. An empty collection
			// appends nothing.
			append(bulkCopier, (T[])objects.toArray());
		}
	}
	
	
	
	@Override
	public void destroy() {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Destroying");
		}
		// The cached input is closed first, then any output not yet turned into input. Fields are
		// not nulled, so a repeat call closes them again quietly.
		iStreamMonitor.enter();
		try {
			if (iStream != null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Closing input stream: " + iStream);
				}
				IOUtils.closeQuietly(iStream);
			}
		} finally {
			iStreamMonitor.leave();
		}
		oStreamMonitor.enter();
		try {
			if (oStream != null) {
				if (getLog().isTraceEnabled()) {
					getLog().trace("Closing output stream: " + oStream);
				}
				IOUtils.closeQuietly(oStream);
			}
		} finally {
			oStreamMonitor.leave();
		}
	}
	
	
	
	@Override
	protected void finalize() throws Throwable {
		// This is a fallback for instances dropped without destroy().
		super.finalize();
		destroy();
	}
	
	
	
	
	
}
