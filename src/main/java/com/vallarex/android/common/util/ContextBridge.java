/*
 * Static holder for the running Application, giving non-UI code access to the context, resources,
 * strings, dip conversion and intents. setContext must be called before any getter that reads
 * resources, since those dereference the stored application and would throw while it is null.
 */
package com.vallarex.android.common.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;

public class ContextBridge
{
    /**
     * Shared by every caller. It is replaced on each setContext call.
     */
    static Application currentApplication;
    
    public static void setContext (Application app)
    {
        currentApplication = app;
    }
    
    public static Context getContext ()
    {
        return currentApplication;
    }

    public static Resources getResources()
    {
        return currentApplication.getResources();
    }

    public static String getString (int id)
    {
        return getResources ().getString (id);
    }

    public static String getString (int id, Object... args)
    {
        return getResources ().getString (id, args);
    }

    public static Application getApplication ()
    {
        return currentApplication;
    }

    /**
     * Multiplies by the display density and truncates. At density 1.5, 15 dip gives 22.5, which
     * becomes 22 px.
     */
    public static int dipToPx (int dip)
    {
        Resources r = getResources ();
        return (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics ());
    }
    
    public static Intent getIntentForClass (Class c)
    {
        return new Intent(getContext(), c);
    }
}
