/*
 * Repeats the loop's child actions in one of three forms: a while loop on lhs/rhs/operator through
 * the base checkCondition, a counting loop from "from" to "to" under an "index" variable, or one
 * pass per row of a named data source with that row passed to the children. Each iteration checks
 * the condition, sets remaining to the child count and runs the children. onActionComplete counts
 * finished children, and after the last one it advances the counter by step, reassigns the index
 * variable, optionally sleeps and starts the next iteration. The loop completes once the condition
 * fails.
 */
package com.obsavio.android.action;

import android.os.SystemClock;

import com.obsavio.android.container.Container;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.math.BigDecimal;
import java.util.Map;

public class LoopAction extends Action implements com.obsavio.android.action.ActionListener {
	private BigDecimal from;
	private BigDecimal counter;
	private BigDecimal to;
	private DataSource dataSource;
	/**
	 * Values map of the current data-source row; checkCondition refreshes it, and it is handed to
	 * every child run of that iteration.
	 */
	private Map<String, String> row;
	private BigDecimal step;
	/**
	 * Children still to finish in the current iteration. It is decremented under the instance
	 * lock, and the result is read from a local copy outside it.
	 */
	private Integer remaining;
	
    public LoopAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
        this.dataSource = null;
	}
	
    private void runIteration() {
        if (checkCondition()) {
            // Set before the children run, since each child completion decrements it.
            remaining = children.size();
            runChildrenWith(container, row);
        } else {
            complete(container);
        }
	}

	@Override
    public void onActionComplete(Action actionContext) {	
        final int left;
        synchronized(this) {
            // With three children, left goes 2, 1, 0 as they finish, and only the completion that
            // reaches 0 moves to the next iteration.
            remaining--;
            left = remaining;
        }
        if (left == 0) {
	        boolean isDsLoop = (this.hasAttribute("datasource"));
	        boolean isIndexLoop = this.hasAttribute("index");
            if(isDsLoop || isIndexLoop) {
                // Only data-source and index loops advance the counter. A while loop leaves it
                // alone and re-evaluates lhs/rhs/operator in the base condition.
                counter = counter.add(this.step);
                if (isIndexLoop) {
                    ApplicationContext.getInstance().getContainer().getPropertyManager().assign(this.getAttribute("index"), counter.toString(), this.container);
                    Logger2.info("Loop", "Assigned counter variable %s to %s.", this.getAttribute("index"), counter.toString());
                }
            }

            // SystemClock.sleep blocks the thread that delivered the last completion for delay
            // milliseconds before the next iteration starts.
            if(delay > 0) {
                SystemClock.sleep(delay);
            }

            runIteration();
        } else if(sequential) {
            // In sequential mode, a completion that leaves children pending runs the next one by
            // position. With three children and left at 2, child index 1 runs.
            runChild(children.size() - left, container, row);
        }
    }
	
	@Override
    public void run2(final Container container) {
		// Stored because runIteration, onActionComplete and the index assignments all use the
		// field rather than the argument.
		this.container = container;
		
		// At least one of the three loop forms must be fully specified, or the loop completes
		// without running.
		if (!hasAllAttributes("lhs", "rhs", "operator") && !hasAllAttributes("index", "from", "to") && !hasAttribute("datasource")) {
			Logger2.warn("Loop", "The `loop` tag requires either the lhs, rhs, and operator attributes (for a while loop), or the index, from, and to attributes (for a counting loop).");
			complete(container);
			return;
		}

        if (hasAttribute("datasource")) {
            dataSource = getRootContainer().findDataSource(getAttribute("datasource"));
            if(dataSource == null) {
                Logger2.error("Loop", "Couldn't find datasource `%s` specified in loop `datasource` attribute.", getAttribute("datasource"));
                complete(container);
                return;
            }

            // Bounds are 0 and the provider's row count. The counter starts at 1, or at "index" if
            // that holds a number.
            from = BigDecimal.ZERO;
            // With 5 rows, from is 0, to is 5 and counter starts at 1. checkCondition reads rows 0
            // to 4 as counter-1, and the loop stops when counter reaches 6.
            to = new BigDecimal(dataSource.getProvider().getResultCount());
            counter = BigDecimal.ONE;
            if (getProperties().hasAttribute("index") && getProperties().isDecimal("index", container)) {
                counter = getProperties().getDecimal("index", container);
            }
            step = BigDecimal.ONE;
            if(getProperties().hasAttribute("step") && getProperties().isDecimal("step", container)) {
                step = getProperties().getDecimal("step", container);
            }
        } else if (hasAttribute("index")) {
            // in case to is not defined we default to zero
            to = BigDecimal.ZERO;

            if (hasAttribute("to")) {
                if (!getProperties().isDecimal("to", container)) {
                    Logger2.error("Loop", "Invalid `to` attribute value in loop tag: %s.", getAttribute("to"));
                    complete(container);
                    return;
                }

                to = getProperties().getDecimal("to", container);

                // here check to make sure it doesn't go over the index of the record
                if(dataSource != null) {
                    if(to.compareTo(BigDecimal.valueOf(dataSource.getProvider().getResultCount())) > 0) {
                        Logger2.warn("Loop", "Tried to set the `to` attribute of loop to %s, but the datasource's result count is %s.");
                        to = new BigDecimal(dataSource.getProvider().getResultCount());
                    }
                }
            }

            // with a datasource, `from` may not be below one
            if (hasAttribute("from")) {
                if (!getProperties().isDecimal("from", container)) {
                    Logger2.error("Loop", "Invalid `from` attribute value in loop tag: %s.", getAttribute("from"));
                    complete(container);
                    return;
                }

                from = getProperties().getDecimal("from", container);

                if(dataSource != null && from.compareTo(BigDecimal.ONE) < 0) {
                    from = BigDecimal.ONE;
                    Logger2.warn("Loop", "Tried to set the `from` attribute to a value less than one for a datasource loop.");
                }
            }

            step = BigDecimal.ONE;
            if(getProperties().hasAttribute("step") && getProperties().isDecimal("step", container)) {
                step = getProperties().getDecimal("step", container);
            }

            counter = from;
            // The index variable gets its starting value before the first check. With from=1, to=3
            // and step=1 it is assigned 1, then 2, 3 and finally 4, when the range check fails and
            // the loop completes.
            ApplicationContext.getInstance().getContainer().getPropertyManager().assign(this.getAttribute("index"), from.toString(), this.container);
        }

        runIteration();
    }
	
	@Override
    public boolean checkCondition() {
        try {
            if(hasAnyAttribute("datasource")) {
                // The counter is 1-based for rows. intValueExact throws for a fractional or
                // out-of-int value, and the catch below turns that into a false condition.
                int index = counter.intValueExact() - 1;

                row = dataSource.getProvider().getValuesMap(index);
                return isInRange(counter, from, to);
            } else if (hasAttribute("index")) {
                return isInRange(counter, from, to);
            }
        }
        catch (Exception e){
            Logger2.error("Loop", "Error in checking if the loop will run", e.getMessage());
            return false;
        }

        // Loops with neither "datasource" nor "index" fall back to the base condition built from
        // lhs, rhs and operator.
        return super.checkCondition();
    }

    /**
     * The range is inclusive in either direction, so from=5, to=1 with a negative step counts
     * down: counter 3 is in range and counter 0 is not. The first test compares counter and from
     * by reference to the BigDecimal.ZERO constant, and to by reference or value, so it returns
     * false only when those objects are that constant.
     */
    private boolean isInRange(BigDecimal c, BigDecimal f, BigDecimal t) {
        // Taking care of case 0,0,0 from loop->range condition
        // incase from and to are zeroes, handle it as false
        if((c == BigDecimal.ZERO) && (f == BigDecimal.ZERO) && ((t == BigDecimal.ZERO) || (t.equals(BigDecimal.ZERO)))) {
            return false;
        }

        // handle reverse conditions as well
        return ((c.compareTo(f) >= 0 && c.compareTo(t) <= 0) || (c.compareTo(f) <= 0 && c.compareTo(t) >= 0));
    }
}
