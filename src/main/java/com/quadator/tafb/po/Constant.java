/*
 * Shared string constants: status words, a result key, and names for stored user fields such as
 * uid, username and email.
 */
package com.quadator.tafb.po;

public class Constant {

	public static final String SUCCESS = "successful";
	public static final String FAILED = "failed";
	public static final String RESULT = "result";

	public static final String SHARE_CONFIG = "usermsg";
	public static final String LOGIN_STATE = "login_state";
	public static final String UID = "uid";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ERRCODE = "errcode";
	public static final String EMAIL = "email";

	/**
	 * Non-static and non-final, so each Constant instance has its own copy of these error codes.
	 */
	public String params_error = "g1001";
	public String other_error = "g1009";

}
