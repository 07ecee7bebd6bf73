/*
 * Keeps every appended copy-in byte in memory. The base class buffers and writes to the single
 * ByteArrayOutputStream created in the constructor, and each input request reads from a snapshot
 * of the bytes written so far.
 */
package com.selvirio.common.db.copy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A CopyInInputStreamFactory which uses a ByteArrayOutputStream
 *
 * @param <T> The data type to append() to the InputStream
 */
public class ByteArrayCopyInInputStreamFactoryImpl<T> extends AbstractCopyInInputStreamFactoryImpl<T> {



	private ByteArrayOutputStream baos = null;


	public ByteArrayCopyInInputStreamFactoryImpl() {
		baos = new ByteArrayOutputStream();
	}

	
	@Override
	protected OutputStream getOutputStreamImpl() throws IOException {
		return baos;
	}

	
	
	@Override
	protected InputStream getInputStreamImpl() throws IOException {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Returning " + baos.size() + " bytes as InputStream");
		}
		// toByteArray copies the buffer, so the returned stream is unaffected by the base class
		// closing the output side.
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	
	
	
	@Override
	public void destroy() {
		super.destroy();
		if (baos != null) {
			IOUtils.closeQuietly(baos);
		}
	}
	
	
	
}
