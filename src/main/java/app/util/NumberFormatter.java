/*
 * Parses locale-formatted text into a Double and formats doubles by a pattern whose first letter
 * picks a mode: d/D zero-padded integer, c/C currency, n/N grouped decimal, e/E scientific, each
 * optionally followed by a digit count. A pattern that fails its mode's regex goes to
 * DecimalFormat as a custom pattern, and an empty pattern gives formatPlain. Parsing strips
 * grouping, converts the decimal separator to '.', moves a trailing minus to the front, then uses
 * Double.parseDouble.
 */
package app.util;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class NumberFormatter {
	private static String dateFormatPattern = "^[dD][0-9]*$";
	private static String timeFormatPattern = "^[cC][0-9]*$";
	private static String numberFormatPattern = "^[nN][0-9]*$";
	private static String exponentFormatPattern = "^[eE][0-9]*$";
	private static int defaultExponentDigits = 6;
	
	/**
	 * Grouping separators are removed only before the decimal separator; Pattern.quote matters
	 * because separators such as '.' are regex metacharacters. A decimal separator at the very end
	 * is dropped, so "12." becomes "12".
	 */
	private static String removeGrouping(String input, Locale locale) {
		String result = input;
		String decSep = String.valueOf((new DecimalFormatSymbols(locale)).getDecimalSeparator());
		String groupSep = Pattern.quote(String.valueOf((new DecimalFormatSymbols(locale)).getGroupingSeparator()));
		
		int decimalPos = input.indexOf(decSep);
		if (decimalPos == 0) {
			result = input;
		} else
		if (decimalPos == -1) {
			result = input.replaceAll(groupSep, "");
		} else {
			result = input.substring(0, decimalPos).replaceAll(groupSep, "");
			if (input.length() > decimalPos + 1) {
				result = result + input.substring(decimalPos);
			}
		}
		
		return result;
	}
	
	public static Double parseNumber(String input, Locale locale) {
		try {
			// German "1.234,5-" becomes "1234,5-", then "1234.5-", then "-1234.5"; any failure
			// returns null rather than throwing.
			String output = normalizeTrailingMinus(removeGrouping(input, locale).replace(
					(new DecimalFormatSymbols(locale)).getDecimalSeparator(), '.'));
			
			return parseStrict(output);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public static Double parseDefault(String input) {
		return parseNumber(input, Locale.US);
	}
	
	private static String formatDecimal(double value, String pattern, Locale locale) {
		String result;
		try {
			// The digits after the letter set both minimum and maximum fraction digits, so "N2"
			// formats 1234.5 in the US locale as "1,234.50".
			String decPattern = pattern.substring(1);
			NumberFormat nf = NumberFormat.getNumberInstance(locale);
		
			if (!StringUtils.isEmpty(decPattern)) {
				int dec = Integer.parseInt(decPattern);
				
				nf.setMaximumFractionDigits(dec);
				nf.setMinimumFractionDigits(dec);
			}
			result = nf.format(value);
		} catch (Exception e) {
			String defaultFormat = formatPlain(value, locale);
			result = defaultFormat;
		}
		
		return result;
	}	
	
	public static String formatValue(double value, String pattern, Locale locale) {
		char formatChar;
		String result;
				
		Log.d("NumberUtils","valueOf: This is the Value " + value +
				"\n This is the Format " + pattern + "\n This is the Locale " + locale);
		
		if (StringUtils.isEmpty(pattern)) {
			result = formatPlain(value, locale);
		} else {
			formatChar = pattern.charAt(0);
			// The regex must match the whole pattern, so "N2a" skips decimal mode and is handed to
			// DecimalFormat.applyPattern.
			if ((formatChar == 'd' || formatChar == 'D') && pattern.matches(dateFormatPattern)) {
				result = formatInteger(value, pattern, locale);
			} else
			if ((formatChar == 'c' || formatChar == 'C') && pattern.matches(timeFormatPattern)) {
				result = formatCurrency(value, pattern, locale);
			} else 
			if ((formatChar == 'n' || formatChar == 'N') && pattern.matches(numberFormatPattern)) {
				result = formatDecimal(value, pattern, locale);
			} else 
			if ((formatChar == 'e' || formatChar == 'E') && pattern.matches(exponentFormatPattern)) {
				result = formatExponent(value, pattern, locale);
			} else {
				DecimalFormat nf = (DecimalFormat)NumberFormat.getNumberInstance(locale);
				// HALF_UP rounding for custom patterns: "0.0" formats 2.25 as "2.3".
				nf.setRoundingMode(RoundingMode.HALF_UP);
				nf.applyPattern(pattern);
				double d = value;
				result = nf.format(d);
			}
		}
				
		return result;
	}
	
	private static String formatExponent(double value, String pattern, Locale locale) {
		String result;
		
		String mantissaLength = pattern.substring(1);
		boolean toLowerCase = pattern.charAt(0) == 'e';
		// The digit count after the letter, or 6 when absent, sets how many zeros follow "0." in
		// the mantissa; a lowercase 'e' lowercases the result.
		char[] mantissaChars = new char[StringUtils.isEmpty(mantissaLength) ? defaultExponentDigits :
				Integer.parseInt(mantissaLength)];
		Arrays.fill(mantissaChars, '0');
		String mantissaPattern = String.format("%s%s%s", "0.",
				String.valueOf(mantissaChars), "E+000");
		DecimalFormat nf = (DecimalFormat)NumberFormat.getNumberInstance(locale);
		nf.applyPattern(mantissaPattern);
		nf.format(value);
		result = nf.format(value);
		if (toLowerCase) {
			result = result.toLowerCase();
		}
		
		return result;
	}
	
	private static double parseStrict(String input) throws ParseException {
		try {
			return Double.parseDouble(input);
		} catch (Exception e) {
			throw new ParseException("Invalid input", 0);
		}
	}

	private static String formatInteger(double value, String pattern, Locale locale) {
		String result;
		String decPattern = pattern.substring(1);
		// "D5" becomes "%05d"; the cast truncates toward zero, so 42.9 prints as "00042".
		String fmtPattern = StringUtils.isEmpty(decPattern) ? "%d" : "%0" + decPattern + "d";
		result =  String.format(locale, fmtPattern, ((int) value));
		return result;
	}

	private static String normalizeTrailingMinus(String s)
			throws ParseException {
		String result = s;
		
		// "12-" becomes "-12"; a minus at both ends throws, which parseNumber turns into null.
		if (s.endsWith("-")) {
			if (s.charAt(0) == '-') {
				throw new ParseException("Invalid input", 0);
			}
			result = "-" + (s.substring(0, s.length() - 1));
		}
		
		return result;
	}
	
	public static String formatInt(int value, String pattern) {
		return formatValue(value, pattern, Locale.US);
	}
	
	public static String formatPlain(double value, Locale locale) {
		// Default fraction limits apply without grouping, so 1234.56789 prints as "1234.568" in
		// the US locale.
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setGroupingUsed(false);
		
		return nf.format(value);
	}
	
	private static String formatCurrency(double value, String pattern, 
			Locale locale) {
		String result;
		try {
			String decPattern = pattern.substring(1);
			
			NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
			if (!StringUtils.isEmpty(decPattern)) {
				int dec = Integer.parseInt(decPattern);
				
				nf.setMaximumFractionDigits(dec);
				nf.setMinimumFractionDigits(dec);
			}
			double d;
			// Negative amounts are shown as the absolute value in parentheses, so -5 with "C2" in
			// the US locale gives "($5.00)".
			if (value < 0) {
				d = -value;
				result = String.format("%s%s%s", "(", nf.format(d), ")");
			} else {
				d = value;
				result = nf.format(d);
			}
		} catch (Exception e) {
			String defaultFormat = formatPlain(value, locale);
			result = defaultFormat;
		}
		
		return result;
	}

	public static int parseIntOr(String input, int defaultValue) {
		int result = defaultValue;
		// Null or non-numeric input leaves the default, since Integer.parseInt throws
		// NumberFormatException for both.
		try {
			result = Integer.parseInt(input); 
		} catch (NumberFormatException e) {
		}
		
		return result;
	}
}
