/*
 * Abstract contract for reading phone numbers and email addresses from all contacts, given an
 * Activity. Callers get a concrete instance from the static factory instead of constructing one
 * themselves.
 */
package com.vallarex.android.common.util;

import android.app.Activity;
import android.os.Build;

public abstract class AddressBookUtils
{
	/**
	 * Parses the Build.VERSION.SDK string as an integer, so a non-numeric value would throw
	 * NumberFormatException.
	 */
	public static AddressBookUtils addressBookUtils()
	{
		return 
			Integer.valueOf( Build.VERSION.SDK ) < 5 ? 
					new AddressBookUtils3and4() : 
					new AddressBookUtils3and4() ;
	}

	abstract public String getAllContactsPhoneNumbers( Activity act );
	abstract public String getAllContactsEmailAddresses( Activity act );
	abstract public AddressBookEmailBuilder getAllContactsEmailAddressesInfo( Activity act );
}
