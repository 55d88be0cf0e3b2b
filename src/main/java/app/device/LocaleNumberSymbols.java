/*
 * Reports the decimal separator and minus sign of the device's default locale. Each call reads
 * them from a fresh NumberFormat, so a locale change is picked up, and the default number format
 * is cast to DecimalFormat to reach its symbols.
 */
package app.device;

import app.session.NumberSymbols;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class LocaleNumberSymbols implements NumberSymbols {
	

	@Override
	public char getDecimalSeparator() {
		DecimalFormat df= (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs=df.getDecimalFormatSymbols();
		return dfs.getDecimalSeparator();
	}

	@Override
	public char getMinusSign() {
		
		DecimalFormat df= (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs=df.getDecimalFormatSymbols();
		return dfs.getMinusSign();
	}

	
}
