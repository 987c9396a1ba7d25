// Stand-in for com.zebra.sdk.util.internal.StringUtilities (Zebra Link-OS SDK): counts the
// non-overlapping occurrences of a substring.
package com.zebra.sdk.util.internal;

public class StringUtilities
{
	public static int countSubstringOccurences(String text, String sub)
	{
		if (text == null || sub == null || sub.length() == 0) return 0;
		int count = 0;
		for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length())) count++;
		return count;
	}
}
