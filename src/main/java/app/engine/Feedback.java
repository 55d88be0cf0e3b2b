/*
 * Holds six feedback effect names in one array, with "none" at index 0.
 */
package app.engine;

public interface Feedback {	
	static final String[] effects =  {
		"none", "negative", "positive", "attention", "click", "vibrate"
	};
}
