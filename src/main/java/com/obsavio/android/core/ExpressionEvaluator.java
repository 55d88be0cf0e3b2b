/*
 * Evaluates arithmetic by recursive descent over the shared fields text and pos, which is why
 * evaluate is synchronized. sum handles + and -, product handles * and /, and factor handles
 * signs, parentheses and numbers. Each level calls the next one down, so * and / bind tighter than
 * + and -.
 */
package com.obsavio.android.core;

/**
 * Evaluates the arithmetic of [math:...]: numbers, + - * /, unary minus and parentheses.
 * Anything else throws ArithmeticException.
 */
public class ExpressionEvaluator {
	private String text;
	private int pos;

	public synchronized double evaluate(String expression) {
		text = expression;
		pos = 0;
		double value = sum();
		// Leftover text is an error. For "2 3", sum stops after 2, and the remaining "3" is
		// reported as unexpected.
		skipSpaces();
		if (pos != text.length())
			throw new ArithmeticException("Unexpected `" + text.substring(pos) + "` in " + expression);
		return value;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean take(char c) {
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private double sum() {
		double value = product();
		// The loop makes operators left-associative: "8-2-1" is (8-2)-1 = 5.
		while (true) {
			if (take('+'))
				value += product();
			else if (take('-'))
				value -= product();
			else
				return value;
		}
	}

	private double product() {
		double value = factor();
		while (true) {
			if (take('*'))
				value *= factor();
			else if (take('/'))
				value /= factor();
			else
				return value;
		}
	}

	private double factor() {
		// Signs recurse, so "--3" is 3.
		if (take('-'))
			return -factor();
		if (take('+'))
			return factor();
		if (take('(')) {
			double value = sum();
			if (!take(')'))
				throw new ArithmeticException("Missing `)` in " + text);
			return value;
		}
		skipSpaces();
		int start = pos;
		// Only digits and dots are read, with no exponent. For "1e5", the "1" is read and "e5"
		// then fails in evaluate. "1.2.3" fails parseDouble and is reported as a bad number. x/0
		// gives Infinity under double arithmetic rather than an exception.
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			pos++;
		if (start == pos)
			throw new ArithmeticException("Number expected at " + start + " in " + text);
		try {
			return Double.parseDouble(text.substring(start, pos));
		} catch (NumberFormatException e) {
			throw new ArithmeticException("Bad number `" + text.substring(start, pos) + "` in " + text);
		}
	}
}
