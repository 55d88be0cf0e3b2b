/*
 * Holds a variable's value together with its formatting attributes as public fields; toString
 * prefixes a type word for known codes.
 */
package app.flow.step;

public class VariableValue {
	
	public int type;
	public String value;
	public int length;
	public boolean quoted;	
	
	public char padChar;
	public int precision;
	public int offset;
	
	public ColumnSet format;
	
	public VariableValue() {
		type = 0;
		padChar = 'b';
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String s = "";
		// Codes with no case, including the default 0, add no prefix, so only the value is
		// printed.
		switch (type) {
		case 1:
			s += "string ";
			break;
		case 5:
			s += "number ";
			break;
		case 2:
			s += "struct ";
			break;
		case 3:
			s += "table ";
			break;
		case 6:
			s += "date ";
			break;
		}
		s += value;		
		return s;
	}

	

}
