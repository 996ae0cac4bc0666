// Stand-in for the MBox client library's answer to a call: a code (0 is success) and a message.
package com.tencent.mbox.cp;

public class ResponseInfo
{
	private int code;
	private String message;

	public ResponseInfo(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
