package app.device;

import app.session.CharDelimiters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class LocaleNumberSymbols implements CharDelimiters {
	

	@Override
	public char getFieldSeparator() {
		DecimalFormat df= (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs=df.getDecimalFormatSymbols();
		return dfs.getDecimalSeparator();
	}

	@Override
	public char getRecordSeparator() {
		
		DecimalFormat df= (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols dfs=df.getDecimalFormatSymbols();
		return dfs.getMinusSign();
	}

	
}
