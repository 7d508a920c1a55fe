package com.vallarex.android.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the contacts' names and e-mail addresses, in the order they are added, and builds the
 * comma-separated address list.
 */
public class AddressBookEmailBuilder
{
	private final List<String> names = new ArrayList<String>();
	private final List<String> emails = new ArrayList<String>();

	public void addContact(String name, String email)
	{
		names.add(name);
		emails.add(email);
	}

	public int size()
	{
		return emails.size();
	}

	public String getName(int index)
	{
		return names.get(index);
	}

	public String getEmail(int index)
	{
		return emails.get(index);
	}

	/**
	 * The addresses joined by commas, e.g. "a@example.com,b@example.com".
	 */
	public String getEmailsAsString()
	{
		StringBuilder sb = new StringBuilder();
		for (String email : emails) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(email);
		}
		return sb.toString();
	}
}
