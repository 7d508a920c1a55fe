/*
 * Checked exception for an operation that timed out, with an optional reason message.
 */
package com.vallarex.android.common.error;

public class HappyCheckinTimeoutException extends HappyCheckinException
{
	private static final long serialVersionUID = 3395186016501923421L;

	public HappyCheckinTimeoutException ()
	{
	}

	public HappyCheckinTimeoutException (String reason)
	{
		super (reason);
	}
}
