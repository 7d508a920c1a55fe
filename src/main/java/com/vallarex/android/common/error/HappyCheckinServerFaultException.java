/*
 * Server-fault exception that places its optional reason, wrapped in parentheses, into a localized
 * server-fault message read through ContextBridge.
 */
package com.vallarex.android.common.error;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;

public class HappyCheckinServerFaultException extends HappyCheckinException
{
	private static final long serialVersionUID = 2502740530297864795L;

	public HappyCheckinServerFaultException ()
	{
	}

	public HappyCheckinServerFaultException (String reason)
	{
	    super (reason);
	}

	@Override
	public String getLocalizedMessage ()
	{
	    // For example, reason "503" becomes "(503)" inside the format string, while a null reason
	    // leaves an empty slot rather than the text "null".
	    String result = super.getLocalizedMessage ();
	    
	    if (result == null)
	    {
	    	result = "";
	    }
	    else
	    {
	    	result = String.format ("(%s)", result);
	    }
	    
	    return String.format (ContextBridge.getResources ().getString (R.string.Errors_ServerFault2), result);
	}
}
