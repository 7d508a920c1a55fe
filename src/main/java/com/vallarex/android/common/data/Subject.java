/*
 * Two integer codes that tell a place subject from a user subject.
 */
package com.vallarex.android.common.data;

public class Subject {
    public final static int PLACE = 1;
    public final static int USER = 2;
}
