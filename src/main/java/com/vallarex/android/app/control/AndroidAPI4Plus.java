/*
 * Sets a custom View as a TabHost tab's indicator through one static call.
 */
package com.vallarex.android.app.control;

import android.view.View;
import android.widget.TabHost;

public class AndroidAPI4Plus
{
    public static void setTabIndicator(TabHost.TabSpec tabSepc, View v)
    {
        tabSepc.setIndicator(v);
    }
}
