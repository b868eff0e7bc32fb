package org.welnedor.jsonstore;

import java.io.File;

import org.welnedor.store.DirMap;

/**
 * A directory of JSON files, one file per name.
 */
public class JSONObjDir extends DirMap {

	public JSONObjDir(File dir) {
		super(dir);
	}

	public JSONArrayFile getJSONArryFile(String name) {
		return new JSONArrayFile(getStringFile(name));
	}

}
