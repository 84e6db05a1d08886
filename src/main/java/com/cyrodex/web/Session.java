/*
 * Holds a login outcome and user details. isValid is true only for SUCCESS, and new instances
 * start as NONE.
 */
package com.cyrodex.web;

public class Session {

	public Status Result = Status.NONE;
	public String AccessToken = null;
	public String FriendlyName = null;
	public String UserName = null;
	public String Email = null;

	public boolean isValid(){
		return Result == Status.SUCCESS;
	}

	public enum Status {
		NONE,
		SUCCESS,
		ACCESS_DENIED,
		FAILED
	}
}
