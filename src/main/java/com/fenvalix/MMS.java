/*
 * Send does no work and always returns 0.
 */
package com.fenvalix;

public class MMS {
	public int Send() {
		return 0;
	}
}
