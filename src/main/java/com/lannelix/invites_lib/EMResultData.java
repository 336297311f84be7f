/*
 * Gson target for a reply; getResultDataObject treats a zero result as failure.
 */
package com.lannelix.invites_lib;

public class EMResultData<T> {

	int result = 0;
	String message = null;
	T data = null;
	
	public void set(T data) {
		this.data = data;
	}
}
