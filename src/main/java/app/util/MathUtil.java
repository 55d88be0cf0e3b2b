package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

	// Rounds half away from zero to the given number of decimals: round(2.345, 2) is 2.35.
	public static double round(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
