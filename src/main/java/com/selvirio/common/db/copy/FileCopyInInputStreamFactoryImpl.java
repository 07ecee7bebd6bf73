/*
 * Stages copy-in rows in a temporary file. The base class writes through one FileOutputStream
 * opened on first use, and the input side reads the same file back from its start. The file is
 * created in the constructor, marked for deletion at JVM exit, and deleted by destroy() after both
 * streams are closed.
 */
package com.selvirio.common.db.copy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A CopyInInputStreamFactory which uses a temporary file, which is
 * deleted on destroy() or on exit
 *
 * @param <T> The data type to append() to the InputStream
 */
public class FileCopyInInputStreamFactoryImpl<T> extends AbstractCopyInInputStreamFactoryImpl<T> {


	private final File tmpFile;

	private FileOutputStream fos;
	private FileInputStream fis;


	public FileCopyInInputStreamFactoryImpl() throws IOException {
		// The prefix is the runtime class name and the suffix is fixed; if the file cannot be
		// created, the IOException makes construction fail.
		tmpFile = File.createTempFile(this.getClass().getSimpleName(), ".copy");
		tmpFile.deleteOnExit();
		if (getLog().isDebugEnabled()) {
			getLog().debug("Using temporary file {}", tmpFile);
		}
	}



	@Override
	protected OutputStream getOutputStreamImpl() throws IOException {
		if (fos == null) {
			fos = new FileOutputStream(tmpFile);
		}
		return fos;
	}


	@Override
	protected InputStream getInputStreamImpl() throws IOException {
		if (fis == null) {
			fis = new FileInputStream(tmpFile);
		}
		return fis;
	}


	@Override
	public void destroy() {
		super.destroy();
		if (fos != null) {
			IOUtils.closeQuietly(fos);
			fos = null;
		}
		if (fis != null) {
			IOUtils.closeQuietly(fis);
			fis = null;
		}
		// Both streams are closed above before deleting, since some platforms cannot delete a file
		// that is still open.
		if (tmpFile != null && tmpFile.exists()) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Deleting file: " + this.tmpFile);
			}
			tmpFile.delete();
		}
	}






}
