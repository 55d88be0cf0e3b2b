// Stand-in for the ZBar barcode library's result set (native library, not on Maven Central).
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
