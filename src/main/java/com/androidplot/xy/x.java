package com.androidplot.xy;

import java.util.Hashtable;
import java.util.List;

public abstract class x<XYFormatterType extends w> extends com.androidplot.f.m<XYPlot, v, XYFormatterType> {

    public x(XYPlot plot) {
        super(plot);
    }

	// Collects the formatter of every region together with that region's label.
	public Hashtable<u, String> c() {
		Hashtable<u, String> result = new Hashtable<u, String>();
		
		// The formatter is the key, so a formatter shared by regions keeps only the last label.
		// Hashtable rejects null keys and values.
		for(com.androidplot.f.l entry : b()) {
			for (l region : (List<l>) ((w)entry.a()).b().d()) {
				result.put(((w)entry.a()).a(region), region.a());
			}
		}

		return result;
	}	
}
