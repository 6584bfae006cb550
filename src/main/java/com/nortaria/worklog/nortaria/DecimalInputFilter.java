/*
 * An input filter that rejects any edit leaving the field as anything other than digits with an
 * optional dot and fraction. It limits the digits allowed before and after the dot.
 */
package com.nortaria.worklog.nortaria;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

	Pattern pattern;
	
	public DecimalInputFilter(int integerPart, int decimalPart) {
		// With (5, 2), "12345.67", "12." and "" match, but "123456" and "1.234" do not.
		pattern = Pattern.compile(String.format("[0-9]{0,%d}(\\.[0-9]{0,%d})?",
				integerPart, decimalPart));
	}
	
	private String buildResult(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String sourceText = source.toString();
		String destText = dest.toString();

		// Builds the text as it would read after the edit: dest up to dstart, then the inserted
		// source slice, then dest from dend on.
		return
			destText.substring(0, dstart)
			+ sourceText.substring(start, end)
			+ destText.substring(dend)
		;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, 
			Spanned dest, int dstart, int dend) {
		
		Matcher matcher = pattern.matcher(buildResult(source, start, end, dest, dstart, dend));

		// Returning "" discards the edit. Returning null keeps it unchanged.
		if (!matcher.matches())
			return "";

		return null;
	}
}
