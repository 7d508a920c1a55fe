package com.vallarex.android.app.control;

import android.widget.TabHost;

public class AndroidAPI3
{
    /**
     * Uses a plain text label as the tab's indicator (API level 3 has no View indicators).
     */
    public static void setTabIndicator(TabHost.TabSpec tabSpec, String title)
    {
        tabSpec.setIndicator(title);
    }
}
