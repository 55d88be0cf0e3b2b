/*
 * Holds a fragment together with the container id, tag and position it was added with; each value
 * is set once in the constructor and only read back through getters.
 */
package com.brinetia.mobileclient.screens;

import android.app.Fragment;

public class FragmentEntry {
	private Fragment fragment;

	private int containerId = 0;

	// Particular tag this fragment was inserted
	private String tag;

	private int position = 0;

	public FragmentEntry(Fragment fragment, int containerId, String tag,
			int position) {
		super();
		this.fragment = fragment;
		this.containerId = containerId;
		this.tag = tag;
		this.position = position;
	}

	public String getTag() {
		return tag;
	}

	public int getContainerId() {
		return containerId;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public int getPosition() {
		return position;
	}
}
