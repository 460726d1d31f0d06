/*
 * Wraps a single token string in a public, mutable value field.
 */
package com.sellalia.futures.trade.model;

public class AuthToken {
	public String value;
	public AuthToken(String value) {
		this.value = value;
	}
}
