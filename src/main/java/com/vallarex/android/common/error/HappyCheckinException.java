/*
 * Root checked exception for the app's failures. The other error classes extend it, so callers can
 * catch every one of them with a single handler. It can carry a reason, a wrapped cause, or both.
 */
package com.vallarex.android.common.error;

public class HappyCheckinException extends Exception
{
    private static final long serialVersionUID = -4184057949758505003L;

    public HappyCheckinException ()
    {
    }

    public HappyCheckinException (String reason)
    {
        super (reason);
    }

    public HappyCheckinException (String reason, Exception inner)
    {
        super (reason, inner);
    }

    public HappyCheckinException (Exception inner)
    {
        super (inner);
    }
}
