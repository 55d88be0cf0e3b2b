package com.obsavio.android.datasources;

import com.obsavio.android.container.RootView;

/**
 * "text" data source: its source attribute is the JSON text itself rather than a file or URL.
 */
public class TextDataSource extends JsonDataSourceProvider {

	public TextDataSource(DataSource context) {
		super(context);
	}

	@Override
	public void execute(RootView rootView, String text, String query) {
		execute(rootView, text, query, true);
	}
}
