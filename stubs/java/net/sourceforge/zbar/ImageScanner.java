// Stand-in for the ZBar barcode scanner (a native library, not on Maven Central). Without the
// decoder no barcode is ever found: scanImage reports 0 symbols and the result set stays empty.
package net.sourceforge.zbar;

public class ImageScanner {
	private final SymbolSet results = new SymbolSet();

	public int scanImage(Image image) {
		results.clear();
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
