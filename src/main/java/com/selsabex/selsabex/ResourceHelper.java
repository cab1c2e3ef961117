/*
 * Maps stored preference values to the display labels kept in string-array resources, for font
 * types, font styles, formats and image sizes. Each list lives in two parallel arrays, one of
 * labels ("entries") and one of stored values. Each lookup method finds a value's position in the
 * values array with ArrayUtils.indexOf and reads the label at the same position. Font styles
 * depend on a font type value: the two style getters pick their pair of arrays from that value, so
 * a style lookup needs the type first. Every call reads the arrays fresh from the Context's
 * resources.
 */
package com.selsabex.selsabex;

import android.content.Context;

import com.selsabex.selsabex.utils.ArrayUtils;

public class ResourceHelper {

	public static String[] getFontTypeEntries(Context context) {
		return context.getResources().getStringArray(R.array.font_type_entries);
	}

	public static String[] getFontTypeValues(Context context) {
		return context.getResources().getStringArray(R.array.font_type_values);
	}

	/**
	 * Relies on font_type_entries and font_type_values having the same length and order, because
	 * the index found in values is used unchanged on entries. For example, a value at position 2
	 * of the values array returns the label at position 2 of the entries array.
	 */
	public static String getFontTypeEntry(Context context, String value) {
		// Find entry corresponding to value
		String[] entries = getFontTypeEntries(context);
		String[] values = getFontTypeValues(context);

		int index = ArrayUtils.indexOf(values, value, 0);
		return entries[index];
	}

	/**
	 * Chooses the label array for the styles of one font type. Three keys are plain names and the
	 * rest start with /fonts/. Any other value, including one that differs only in case, throws
	 * IllegalArgumentException, and a null fontTypeValue throws NullPointerException from equals.
	 * It must accept the same set of type values as getFontStyleValues, since the two results are
	 * paired by position.
	 */
	public static String[] getFontStyleEntries(Context context, String fontTypeValue) {
		String[] entries;

		if (fontTypeValue.equals("sans")) {
			entries = context.getResources().getStringArray(R.array.font_style_sans_entries);
		} else if (fontTypeValue.equals("serif")) {
			entries = context.getResources().getStringArray(R.array.font_style_serif_entries);
		} else if (fontTypeValue.equals("monospace")) {
			entries = context.getResources().getStringArray(R.array.font_style_monospace_entries);
		} else if (fontTypeValue.equals("/fonts/Andale_Mono")) {
			entries = context.getResources().getStringArray(R.array.font_style_andale_mono_entries);
		} else if (fontTypeValue.equals("/fonts/Arial")) {
			entries = context.getResources().getStringArray(R.array.font_style_arial_entries);
		} else if (fontTypeValue.equals("/fonts/Comic_Sans_MS")) {
			entries = context.getResources().getStringArray(R.array.font_style_comic_sans_ms_entries);
		} else if (fontTypeValue.equals("/fonts/Courier_New")) {
			entries = context.getResources().getStringArray(R.array.font_style_courier_new_entries);
		} else if (fontTypeValue.equals("/fonts/Georgia")) {
			entries = context.getResources().getStringArray(R.array.font_style_georgia_entries);
		} else if (fontTypeValue.equals("/fonts/Impact")) {
			entries = context.getResources().getStringArray(R.array.font_style_impact_entries);
		} else if (fontTypeValue.equals("/fonts/Times_New_Roman")) {
			entries = context.getResources().getStringArray(R.array.font_style_times_new_roman_entries);
		} else if (fontTypeValue.equals("/fonts/Trebuchet_MS")) {
			entries = context.getResources().getStringArray(R.array.font_style_trebuchet_ms_entries);
		} else if (fontTypeValue.equals("/fonts/Verdana")) {
			entries = context.getResources().getStringArray(R.array.font_style_verdana_entries);
		} else if (fontTypeValue.equals("/fonts/Webdings")) {
			entries = context.getResources().getStringArray(R.array.font_style_webdings_entries);
		} else {
			throw new IllegalArgumentException("Unsupported font type");
		}

		return entries;
	}

	/**
	 * Mirrors getFontStyleEntries for the stored-value arrays. Each branch here must name the
	 * _values array paired with the _entries array chosen there for the same font type, or style
	 * labels and values stop lining up.
	 */
	public static String[] getFontStyleValues(Context context, String fontTypeValue) {
		String[] values;

		if (fontTypeValue.equals("sans")) {
			values = context.getResources().getStringArray(R.array.font_style_sans_values);
		} else if (fontTypeValue.equals("serif")) {
			values = context.getResources().getStringArray(R.array.font_style_serif_values);
		} else if (fontTypeValue.equals("monospace")) {
			values = context.getResources().getStringArray(R.array.font_style_monospace_values);
		} else if (fontTypeValue.equals("/fonts/Andale_Mono")) {
			values = context.getResources().getStringArray(R.array.font_style_andale_mono_values);
		} else if (fontTypeValue.equals("/fonts/Arial")) {
			values = context.getResources().getStringArray(R.array.font_style_arial_values);
		} else if (fontTypeValue.equals("/fonts/Comic_Sans_MS")) {
			values = context.getResources().getStringArray(R.array.font_style_comic_sans_ms_values);
		} else if (fontTypeValue.equals("/fonts/Courier_New")) {
			values = context.getResources().getStringArray(R.array.font_style_courier_new_values);
		} else if (fontTypeValue.equals("/fonts/Georgia")) {
			values = context.getResources().getStringArray(R.array.font_style_georgia_values);
		} else if (fontTypeValue.equals("/fonts/Impact")) {
			values = context.getResources().getStringArray(R.array.font_style_impact_values);
		} else if (fontTypeValue.equals("/fonts/Times_New_Roman")) {
			values = context.getResources().getStringArray(R.array.font_style_times_new_roman_values);
		} else if (fontTypeValue.equals("/fonts/Trebuchet_MS")) {
			values = context.getResources().getStringArray(R.array.font_style_trebuchet_ms_values);
		} else if (fontTypeValue.equals("/fonts/Verdana")) {
			values = context.getResources().getStringArray(R.array.font_style_verdana_values);
		} else if (fontTypeValue.equals("/fonts/Webdings")) {
			values = context.getResources().getStringArray(R.array.font_style_webdings_values);
		} else {
			throw new IllegalArgumentException("Unsupported font type");
		}

		return values;
	}

	/**
	 * Needs both the font type and the style value because the style arrays are chosen per type.
	 * For example, type "/fonts/Arial" searches font_style_arial_values and reads
	 * font_style_arial_entries at the found position. An unsupported type throws
	 * IllegalArgumentException before any search.
	 */
	@SuppressWarnings("unused")
	public static String getFontStyleEntry(Context context, String fontTypeValue, String value) {
		// Find entry corresponding to value
		String[] entries = ResourceHelper.getFontStyleEntries(context, fontTypeValue);
		String[] values = ResourceHelper.getFontStyleValues(context, fontTypeValue);

		int index = ArrayUtils.indexOf(values, value, 0);
		return entries[index];
	}

	@SuppressWarnings("unused")
	public static String[] getFontSizeValues(Context context) {
		return context.getResources().getStringArray(R.array.font_size_values);
	}

	public static String[] getFormatEntries(Context context) {
		return context.getResources().getStringArray(R.array.format_entries);
	}

	public static String[] getFormatValues(Context context) {
		return context.getResources().getStringArray(R.array.format_values);
	}

	/**
	 * Same parallel-array lookup as getFontTypeEntry, over format_values and format_entries.
	 */
	public static String getFormatEntry(Context context, String value) {
		// Find entry corresponding to value
		String[] entries = getFormatEntries(context);
		String[] values = getFormatValues(context);

		int index = ArrayUtils.indexOf(values, value, 0);
		return entries[index];
	}

	@SuppressWarnings("unused")
	private static String[] getImageSizeEntries(Context context) {
		return context.getResources().getStringArray(R.array.image_size_entries);
	}

	public static String[] getImageSizeValues(Context context) {
		return context.getResources().getStringArray(R.array.image_size_values);
	}

	/**
	 * Same lookup over image_size_values, with the labels read through the private
	 * getImageSizeEntries.
	 */
	public static String getImageSizeEntry(Context context, String value) {
		// Find entry corresponding to value
		String[] entries = getImageSizeEntries(context);
		String[] values = getImageSizeValues(context);

		int index = ArrayUtils.indexOf(values, value, 0);
		return entries[index];
	}

	public static String[] getCopyValues(Context context) {
		return context.getResources().getStringArray(R.array.copy_entries);
	}

}
