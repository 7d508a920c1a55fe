/*
 * Debugging aids: a randomized test location and a small logging facade over java.util.logging.
 * Only SEVERE messages reach the logger. The log and info methods pass FINE and INFO levels, which
 * the filter drops, so they emit nothing.
 */
package com.vallarex.android.common.util;

import android.location.Location;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugHelper
{
    private static final Logger LOG = Logger.getLogger ("com.vallarex.android");
    
    /**
     * Each call returns a new "gps" Location jittered by up to ±0.025 degrees in latitude and
     * longitude around a fixed point.
     */
    public static Location getDebugLocation ()
    {
    	return new Location ("gps") {{ 
    		setLongitude (121.39741 + (Math.random () - .5) * .05); 
    		setLatitude (31.1338846 + (Math.random () - .5) * .05); 
    	}};
    }

    public static void fatal (Object o, Object... args)
    {
        log (Level.SEVERE, o, args);
    }
    
    /**
     * Formats o.toString() as a format pattern with args, so a literal percent sign in o must be
     * escaped. A null o logs "null".
     */
    private static void log (Level l, Object o, Object[] args)
    {
        if (l != null && LOG != null && l.equals (Level.SEVERE))
        {
            LOG.log (l, o == null ? "null" : String.format (o.toString (), args));
        }
    }
    
    public static void log (Object o, Object... args)
    {
        log (Level.FINE, o, args);
    }
    
    public static void info (Object o, Object... args)
    {
        log (Level.INFO, o, args);
    }
}
