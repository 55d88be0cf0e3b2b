/*
 * Keeps recent search strings newest first, loads them from and writes them back as a JSON array
 * through toString, and lists them in a context menu.
 */
package app.engine;

import android.util.Log;
import android.view.ContextMenu;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchHistory implements Iterable<String> {
	private final List<String> history = new Vector<String>();

	/**
	 * A null or empty string gives an empty history, and unparsable JSON is logged and also leaves
	 * it empty; if reading one element fails, the entries read before it are kept.
	 */
	public SearchHistory(String raw) {
		if (raw == null || "".equals(raw)) {
			return;
		}
		JSONArray array;
		try {
			array = new JSONArray(raw);
		} catch (JSONException e) {
			Log.w("Unable to create history list", e);
			return;
		}

		for ( int idx = 0; idx < array.length(); idx++) {
			try {
				history.add((String) array.get(idx));
			} catch (JSONException e) {
				Log.w("Unable to create history list", e);
				break;
			}
		}
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			Iterator<String> delegate = history.iterator();

			@Override
			public boolean hasNext() {
				return delegate.hasNext();
			}

			@Override
			public void remove() {
				delegate.remove();
			}

			@Override
			public String next() {
				return delegate.next();
			}
		};
	}

	@Override
	public String toString() {
		JSONArray array = new JSONArray();
		for (String s : history) {
			array.put(s);
		}
		return array.toString();
	}

	public void addToMenu(ContextMenu menu) {
		// Each entry is added with group 32, item id 0 and order 0.
		for (String s : history) {
			// These must all be the same id
			menu.add(32, 0, 0, s);
		}
	}

	/**
	 * Removes every copy of the entry, inserts it at the front and drops the last entry when more
	 * than five remain. Example: adding "b" to [a, b, c] gives [b, a, c].
	 */
	public void addEntry(String string) {

		Iterator<String> iterator = history.iterator();
		// remove all existing instances; should be only one
		while (iterator.hasNext()) {
			if (iterator.next().equals(string)) {
				iterator.remove();
			}
		}

		// add new entry to top
		history.add(0, string);

		// remove extra entries
		if (history.size() > 5) {
			history.remove(history.size() - 1);
		}
	}
}
