/*
 * Checked exception for a database failure, created with or without a reason message.
 */
package com.vallarex.android.common.error;

public class HappyCheckinDatabaseException extends HappyCheckinException
{

    private static final long serialVersionUID = 5973839675728529151L;

    public HappyCheckinDatabaseException ()
    {
    }

    public HappyCheckinDatabaseException (String reason)
    {
        super (reason);
    }
}
