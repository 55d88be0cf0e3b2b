/*
 * Supplies the decimal separator and minus sign characters for formatting numbers.
 */
package app.session;

public interface NumberSymbols {
   char getDecimalSeparator();

   char getMinusSign();
}
