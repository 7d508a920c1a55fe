/*
 * Checked exception for a request refused as unauthorized, with an optional reason message.
 */
package com.vallarex.android.common.error;

public class HappyCheckinUnauthorizedException extends HappyCheckinException
{
	private static final long serialVersionUID = -7934068984104596769L;

	public HappyCheckinUnauthorizedException ()
	{
	}

	public HappyCheckinUnauthorizedException (String reason)
	{
		super (reason);
	}
}
