/*
 * Runs a Runnable on a newly started thread and returns without waiting.
 */
package org.welnedor.util;

public class Task {

	public static void async(Runnable runnable) {
		new Thread(runnable).start(); 
	}
	
}
