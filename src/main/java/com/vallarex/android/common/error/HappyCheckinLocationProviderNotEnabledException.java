/*
 * Signals that a location provider is switched off. It records which provider and whether the
 * failure is fatal. The user-facing message is built from string resources through ContextBridge
 * each time getLocalizedMessage is called, so the bridge must already hold the application.
 */
package com.vallarex.android.common.error;

import com.vallarex.android.R;
import com.vallarex.android.common.util.ContextBridge;

public class HappyCheckinLocationProviderNotEnabledException extends HappyCheckinException
{
	private static final long serialVersionUID = 2537733499799257733L;
	
	/**
	 * Maps "gps" and "network" to their own friendly names. Any other name, including null, keeps
	 * the generic any-service label. The chosen label is then substituted into the not-enabled
	 * format string.
	 */
	private static String getMessage (String providerName)
    {
	    String providerFriendlyName = ContextBridge.getString (R.string.Location_AnyLocationService);
	    if ("gps".equals (providerName))
	    {
	    	providerFriendlyName = ContextBridge.getString (R.string.Location_GPS);
	    }
	    else if ("network".equals (providerName))
	    {
	    	providerFriendlyName = ContextBridge.getString (R.string.Location_Network);
	    }
	    
	    return String.format (ContextBridge.getString (R.string.Location_ServiceNotEnabled), providerFriendlyName);
    }

    /**
     * Raw provider name as given to the constructor; null when the provider is unknown.
     */
    String providerName;
	
	/**
	 * Lets callers tell a failure that must stop the flow from one they can continue past.
	 */
	boolean fatal;
	
	public HappyCheckinLocationProviderNotEnabledException ()
	{
		// With no provider named, the message uses the generic label and the failure counts as
		// fatal.
		this (null, true);
	}
	
	public HappyCheckinLocationProviderNotEnabledException (String providerName, boolean fatal)
	{
		this.providerName = providerName;
		this.fatal = fatal;
	}
	
	public boolean isFatal ()
	{
		return this.fatal;
	}
	
	/**
	 * Ignores any detail message and always returns the localized text for this provider.
	 */
	@Override
	public String getLocalizedMessage ()
	{
	    return getMessage (providerName);
	}
	
	public String getProviderName ()
	{
		return providerName;
	}
}
