package com.obsavio.android.runtime;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

/**
 * Reports attributes whose JavaScript would have to be evaluated at run time, after layout.
 */
public class EvaluationGuard {
	public void reportRuntimeEvaluation(Container container) {
		Logger2.warn("EvaluationGuard", "JavaScript evaluated at runtime in %s.", container);
	}
}
