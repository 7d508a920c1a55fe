/*
 * Network failure exception whose user-facing message is always the localized network-fault
 * string, whatever cause it wraps.
 */
package com.vallarex.android.common.error;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;

public class HappyCheckinNetworkException extends HappyCheckinException
{
	private static final long serialVersionUID = 3224540546613665939L;

	public HappyCheckinNetworkException ()
	{
		super ();
	}

	public HappyCheckinNetworkException (Exception ex)
	{
		super (ex);
	}

	/**
	 * Returns the same resource text for every instance, so a wrapped cause never appears in it.
	 */
	@Override
    public String getLocalizedMessage ()
    {
	    return ContextBridge.getString (R.string.Errors_NetworkFault);
    }
}
