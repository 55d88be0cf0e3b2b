/*
 * Writes one custom metric record from the resolved eventtype, eventid, data1, data2 and duration
 * values. It writes only when an "eventid" attribute exists and Metrics.shouldLogCustomMetric
 * allows it. The action completes in finally whether or not a record was written.
 */
package com.obsavio.android.action;

import app.device.ActionCategory;
import com.brinetia.mobileclient.shared.metrics.Metrics;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class LogMetricAction extends Action {
    public LogMetricAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
	}

    @Override
    public void run2(final Container container) {
		Logger2.info("LogMetric", "LogMetric action running.");

		try {
			applyAttributes();
	
			// Only "eventid" is checked for presence; the other four values are passed to the
			// record as getString resolves them.
			if (getProperties().hasAttribute("eventid")) {
				String eventType = getProperties().getString("eventtype", container);
				String eventId = getProperties().getString("eventid", container);

				String data1 = getProperties().getString("data1", container);
				String data2 = getProperties().getString("data2", container);
				String duration = getProperties().getString("duration", container);

				if (Metrics.shouldLogCustomMetric())
					Metrics.writeRawRecord(ActionCategory.CUSTOM, eventType, eventId, data1,
							data2, duration);
		}
		} finally {
			complete(container);
		}
	}
}
