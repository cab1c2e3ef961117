/*
 * Checks 17-character VINs with a weighted mod-11 check digit and scans text for them. isValid
 * maps each letter to a value from 1 to 9 and each digit to itself, then multiplies it by the
 * weight for its position. It sums the products and compares the sum mod 11, with 10 written as X,
 * against the ninth character. Both extract methods slide a 17-character window one character at a
 * time and run isValid on each window.
 */
package com.selsabex.selsabex.utils;

import java.util.ArrayList;
import java.util.List;

public final class VINChecker {

	/**
	 * One weight per position. The ninth is 0, so the check character itself adds nothing to the
	 * sum.
	 */
	private static final byte[] WEIGHT = { 8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2 };
	private static final int VIN_LENGTH = 17;
	
	
	public static boolean isValid(String vin) {
		// vin must be non-null, and any other length fails before the character scan.
		if (vin.length() != VIN_LENGTH) {
			return false;
		}
		
		int[] products = new int[vin.length()];
		
		for (int i = 0; i < products.length; i++) {
			char c = vin.charAt(i);
			switch (c) {
			case 'A':
			case 'a':
			case 'J':
			case 'j':
				products[i] = WEIGHT[i] * 1;
				break;
			case 'B':
			case 'b':
			case 'K':
			case 'k':
			case 'S':
			case 's':
				products[i] = WEIGHT[i] * 2;
				break;
			case 'C':
			case 'c':
			case 'L':
			case 'l':
			case 'T':
			case 't':
				products[i] = WEIGHT[i] * 3;
				break;
			case 'D':
			case 'd':
			case 'M':
			case 'm':
			case 'U':
			case 'u':
				products[i] = WEIGHT[i] * 4;
				break;
			case 'E':
			case 'e':
			case 'N':
			case 'n':
			case 'V':
			case 'v':
				products[i] = WEIGHT[i] * 5;
				break;
			case 'F':
			case 'f':
			case 'W':
			case 'w':
				products[i] = WEIGHT[i] * 6;
				break;
			case 'G':
			case 'g':
			case 'P':
			case 'p':
			case 'X':
			case 'x':
				products[i] = WEIGHT[i] * 7;
				break;
			case 'H':
			case 'h':
			case 'Y':
			case 'y':
				products[i] = WEIGHT[i] * 8;
				break;
			case 'R':
			case 'r':
			case 'Z':
			case 'z':
				products[i] = WEIGHT[i] * 9;
				break;
			// Letters I, O and Q, like any other non-digit character, land here and reject the
			// VIN.
			default:
				if (c >= '0' && c <= '9') {
					products[i] = (c - '0') * WEIGHT[i];
					break;
				} else {
					return false;
				}
			}
		}
		
		int sum = 0;
		for (int i = 0; i < products.length; i++) {
			sum += products[i];
		}
		
		// A sum of 351 gives 351 % 11 = 10, so the expected check character is X. A sum of 100
		// gives 1, which is stored as the char code of '1'.
		int checkDigit = sum % 11;
		if (checkDigit == 10) {
			checkDigit = 'X';
		} else {
			checkDigit += '0';
		}
		
		// A lower-case x in the check position is accepted because it is upper-cased before the
		// comparison.
		return checkDigit == Character.toUpperCase(vin.charAt(8)); 
	}


	/**
	 * Returns the leftmost valid window, or null when none matches or content is shorter than 17
	 * characters.
	 */
	public static String extractValid(String content) {
		while (content.length() >= VIN_LENGTH) {
			String vin = content.substring(0, VIN_LENGTH);
			if (isValid(vin)) {
				return vin;
			}
			content = content.substring(1);
		}

		return null;
	}

	public static String[] extractAllValid(String content) {
		List<String> vins = new ArrayList<String>();

		// The windows overlap, so content of length n yields n − 16 tests and can return VINs that
		// share characters.
		while (content.length() >= VIN_LENGTH) {
			String vin = content.substring(0, VIN_LENGTH);
			if (isValid(vin)) {
				vins.add(vin);
			}
			content = content.substring(1);
		}

		return vins.toArray(new String[] {});
	}
}
