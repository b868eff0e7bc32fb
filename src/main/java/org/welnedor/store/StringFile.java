/*
 * Reads and writes a whole file as one string through Commons IO, closing each stream in a finally
 * block even when the call fails.
 */
package org.welnedor.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class StringFile {

	private File file;
	
	public StringFile(File file) {
		this.file = file;
	}

	public String get() {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Reads with the platform default charset; any failure, a missing file included, makes
			// get return null.
			return IOUtils.toString(in);
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	public void set(String val) {
		FileOutputStream out = null;
		try {
			file.createNewFile();
			// Opening the stream truncates the file, so set replaces its whole content.
			out = new FileOutputStream(file);
			IOUtils.write(val, out);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public File getFile() {
		return file;
	}
}
