package com.selsabex.selsabex.utils;

/**
 * Array helpers.
 */
public class ArrayUtils
{
	/**
	 * The position of value in array, or defaultIndex when value is null or absent.
	 */
	public static int indexOf(String[] array, String value, int defaultIndex)
	{
		if (array != null && value != null)
		{
			for (int i = 0; i < array.length; i++)
			{
				if (value.equals(array[i]))
					return i;
			}
		}
		return defaultIndex;
	}
}
