/*
 * Checked exception for an operation that was cancelled, with an optional reason message.
 */
package com.vallarex.android.common.error;

public class HappyCheckinCancaledException extends HappyCheckinException
{
	private static final long serialVersionUID = 3709385349450321549L;

	public HappyCheckinCancaledException ()
	{
	}

	public HappyCheckinCancaledException (String reason)
	{
		super (reason);
	}
}
