/*
 * Generic single-method hook that receives one value of type T.
 */
package org.welnedor.util;

public interface Callback<T> {

	void call(T x);

}
