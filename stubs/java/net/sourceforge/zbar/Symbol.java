// Stand-in for the ZBar barcode library's decoded symbol (native library, not on Maven Central).
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
