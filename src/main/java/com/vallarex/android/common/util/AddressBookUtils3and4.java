/*
 * Reads contact phone numbers and e-mail addresses through the old Contacts provider and returns
 * them as comma-separated text, skipping null or empty values. The e-mail string is built by
 * getAllContactsEmailAddressesInfo, which keeps each contact's name paired with its address in an
 * AddressBookEmailBuilder.
 */
package com.vallarex.android.common.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Contacts;

/**
 * Reads the address book through the API level 3/4 provider android.provider.Contacts.
 */
@SuppressWarnings("deprecation")
public class AddressBookUtils3and4 extends AddressBookUtils
{
	/**
	 * Every contact phone number, joined by commas.
	 */
	@Override
	public String getAllContactsPhoneNumbers(Activity act)
	{
		StringBuilder sb = new StringBuilder();
		Cursor c = act.getContentResolver().query(Contacts.Phones.CONTENT_URI,
				new String[] { Contacts.Phones.NUMBER }, null, null, null);
		// query can return null; the result is then "".
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String number = c.getString(0);
					if (number == null || number.length() == 0)
						continue;
					// The comma goes only between entries, so two numbers give "123,456" with no
					// trailing comma.
					if (sb.length() > 0)
						sb.append(',');
					sb.append(number);
				}
			} finally {
				// Closing in finally releases the cursor even if a read throws.
				c.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Every contact e-mail address, joined by commas.
	 */
	@Override
	public String getAllContactsEmailAddresses(Activity act)
	{
		return getAllContactsEmailAddressesInfo(act).getEmailsAsString();
	}

	@Override
	public AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity act)
	{
		AddressBookEmailBuilder builder = new AddressBookEmailBuilder();
		Cursor c = act.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
				new String[] { Contacts.ContactMethods.NAME, Contacts.ContactMethods.DATA }, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String email = c.getString(1);
					if (email == null || email.length() == 0)
						continue;
					// The name in column 0 may be null and is stored alongside the address as it
					// is.
					builder.addContact(c.getString(0), email);
				}
			} finally {
				c.close();
			}
		}
		return builder;
	}
}
