package com.androidplot.xy;

/**
 * Maps formatting information (in the form of an XYRegionFormatterType) to regions within a plot.
 */
public abstract class w<XYRegionFormatterType extends u> extends com.androidplot.f.e_2<XYPlot> {

	/**
	 * Holds the formatter stored for each region, keyed by the region.
	 */
	com.androidplot.g.j<l, XYRegionFormatterType> a;

	public w() {
		a = new com.androidplot.g.j<l, XYRegionFormatterType>();
	}
	
	public void a(l region, XYRegionFormatterType formatter) {
        a.a(region, formatter);
	}
	
	/**
	 * Returns the backing field itself, not a new object.
	 */
	public com.androidplot.g.k<l> b() {
		return a;
	}
	
	public XYRegionFormatterType a(l region) {
        return a.a(region);
	}

}
