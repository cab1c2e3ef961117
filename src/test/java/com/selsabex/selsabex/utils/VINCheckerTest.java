package com.selsabex.selsabex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VINCheckerTest
{
	@Test
	public void checkDigitDecidesValidity()
	{
		// Weighted sum % 11 == 10 needs 'X' in the ninth place.
		assertTrue(VINChecker.isValid("1FTFW1ETXDF000007"));
		assertFalse(VINChecker.isValid("1FTFW1ET0DF000007"));
		// Letters count case-insensitively; I, O and Q are never part of a VIN.
		assertTrue(VINChecker.isValid("1hgcm82633a004352"));
		assertFalse(VINChecker.isValid("1HGCM82633A0O4352"));
		assertFalse(VINChecker.isValid("1HGCM82633A00435"));
	}
}
