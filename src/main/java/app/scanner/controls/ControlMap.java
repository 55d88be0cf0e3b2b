package app.scanner.controls;

import android.view.View;

import com.brinetia.mobileclient.ui.presenter.Presenter;

import java.util.HashMap;

/**
 * The presenters of one form by control name.
 */
public class ControlMap {
	private final HashMap<String, Presenter> byName = new HashMap<String, Presenter>();

	public void put(String name, Presenter presenter) {
		byName.put(name, presenter);
	}

	public Presenter get(String name) {
		return byName.get(name);
	}

	/** The presenter whose view is the given one; null when none is. */
	public Presenter getForView(View view) {
		if (view == null) return null;
		for (Presenter p : byName.values()) {
			if (p.getView() == view) return p;
		}
		return null;
	}

	public void clear() {
		byName.clear();
	}
}
