/*
 * Handles an analytics tag in one of two modes, chosen by the fragment's logging flag. With
 * logging on, it checks that `value` is a long and, for `timed` start and stop, keeps a start time
 * in the fragment's shared loadTimes map under a category/action key. Otherwise it treats `action`
 * as a Flurry command and logs a pageview, or an event with its other attributes. The finally
 * block completes the container on every path, early return included.
 */
package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsAction extends Action {

	public AnalyticsAction(ActionManager actionManager, Action parent, Map<String, String> attrs) {
		super(actionManager, parent, attrs);
	}

	@Override
	public void run2(Container container)
	{
		try
		{
			applyAttributes();
			
			if (((WireFragment) WireFragment.getInstance()).isLoggingEnabled())
			{
				if (getProperties().getString("value", container) != null)
				{
					try
					{
						// The number is parsed only to check it and is then thrown away; a bad
						// value gets a warning and the action goes on.
						Long.parseLong(getProperties().getString("value", container));
					}
					catch (NumberFormatException e)
					{
						Logger2.warn("Analytics", "Invalid long specified for `value`: %s", getAttribute("value"));
					}
				}

				String category = getProperties().getString("category", container);
				String action = getProperties().getString("action", container);
				// For example, category `video` and action `play` give `video/play`, so a start
				// and a stop with the same pair use one map entry.
				String key = category + "/" + action;

				if (getProperties().hasAttribute("timed"))
				{
					if (getProperties().getString("timed", container).equalsIgnoreCase("start"))
					{
						long startInMillis = System.currentTimeMillis();
						((WireFragment) WireFragment.getInstance()).loadTimes.put(key, startInMillis);
					}

					if (getProperties().getString("timed", container).equalsIgnoreCase("stop"))
					{
						((WireFragment) WireFragment.getInstance()).loadTimes.get(key).longValue();
						((WireFragment) WireFragment.getInstance()).loadTimes.remove(key);
					}
				}

				getProperties().getString("customindex", container);
				getProperties().getString("customvalue", container);
			}
			else
			{
				String flurryAction = getAttribute("action");

				if (flurryAction == null || flurryAction.isEmpty())
				{
					Logger2.error("Analytics", "The `action` attribute is required for the flurry tag.");
					// Returning here still runs the finally block, so the container is completed.
					return;
				}

				if (flurryAction.equalsIgnoreCase("pageview"))
				{
					Logger2.info("Analytics", "Logging Flurry pageview.");
				}
				else if (flurryAction.equalsIgnoreCase("logevent"))
				{
					// Copies every tag attribute and drops the control keys, so only custom
					// parameters are logged; for example action, event, timed and level=3 leave
					// just level=3.
					HashMap<String, String> params = new HashMap<String, String>(getProperties().getAttributes());
					params.remove("action");
					params.remove("event");
					params.remove("timed");

					String timed = getAttribute("timed");
					String event = getAttribute("event");

					if (timed != null)
					{
						Logger2.info("Analytics", "Starting timed Flurry logging event `%s` with attributes: %s.", event,
									 params.toString());
					}
					else
					{
						Logger2.info("Analytics", "Flurry logging event `%s` with attributes: `%s`.", event, params.toString());
					}
				}

			}
		}
		finally
		{
			complete(container);
		}
	}

	
}
