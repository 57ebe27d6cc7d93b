/*
 * Maps an error code string to a Chinese user message kept in a static field shared by all calls.
 */
package com.quadator.tafb.utils;

public class ErrorCode {
	static String message;
	public static String getMessage(String error_code){
		if("m1001".equals(error_code)){
			message="连接服务器失败，请稍后再试";
		}
		else if("m1002".equals(error_code)){
			message="用户名已存在";
		}
		else if("m1003".equals(error_code)){
			message="邮箱已存在";
		}
		else if("m1009".equals(error_code)){
			message="连接服务器失败，请稍后再试";
		}else{
			message="连接服务器失败，请稍后再试";
		}
		return message;
	}

}
