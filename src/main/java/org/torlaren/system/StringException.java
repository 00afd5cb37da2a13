/*
 * Unchecked exception whose message is just the given text, with a fixed default.
 */
package org.torlaren.system;

public class StringException extends RuntimeException
{
	String message;

	public StringException()
	{
		message = "未知错误";
	}

	public StringException(String _message)
	{
		message = _message;
	}

	public String getMessage()
	{
		return(message);
	}
}
