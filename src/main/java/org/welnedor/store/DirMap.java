/*
 * Resolves child names under one directory into File, DirMap or StringFile views.
 */
package org.welnedor.store;

import java.io.File;

public class DirMap {

	private File dir;
	
	public DirMap(File dir) {
		this.dir = dir;
	}

	public StringFile getStringFile(String x) {
		return new StringFile(getFile(x));
	}

	public DirMap getDirMap(String x) {
		return new DirMap(getFile(x));
	}

	public File getFile() {
		return dir;
	}

	/**
	 * Builds the path only; nothing on disk is created or checked.
	 */
	public File getFile(String x) {
		return new File(dir, x);
	} 
	
}
