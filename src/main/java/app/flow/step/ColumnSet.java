package app.flow.step;

import app.engine.AppDefinition;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

/**
 * A record layout describes the fields of a record.
 */
public final class ColumnSet {

	/** the length of the entire record */
	public int recordLength;
	/** The list of fields in this layout */
	public ArrayList<VariableValue> fields = new ArrayList<VariableValue>();
	/** indicates if this layout has a text field (#text) */
	public boolean hasText;

	/** Used by constructor ColumnSet(int offset).
	 * The offset of the layout within a parent variable (or physical record).
	 * The offset of all other variables are computed using baseOffset as the reference. */
	private int baseOffset;

	@Override
	public String toString() {
		String retVal = fields == null ? "FieldList.size() = " + "null" : "FieldList.size() = " + Integer.toString(fields.size());
		retVal += "  RecordLength = " + recordLength;
		return retVal;
	}

	/**
	 * Input is ';'-separated items, each '~'-separated key=value pairs: n name, t type, l length,
	 * d direction. E.g. "n=A~t=s~l=5;n=B~t=s~l=3" gives A at offset 1 length 5, B at 6 length 3,
	 * recordLength 8.
	 */
	public static ColumnSet parseLayout(ClientSession cs, String recLayoutXML) throws Exception {
		ColumnSet curLayout = new ColumnSet(1);
		Stack<ColumnSet> layoutStack = new Stack<ColumnSet>();
		Stack<String> nameStack = new Stack<String>();
		Stack<Integer> typeStack = new Stack<Integer>();
		char fieldDelim = ';';
		char propDelim = '~';
		char valueDelim = '=';
		int fieldType = 1;
		char fieldDir = 'b';
		int fieldLen;
		String oneProp;		// partial info for a field or subrecord
		String fieldName;
		String topRef;

		ArrayList<String> props = AppDefinition.splitFields(recLayoutXML, fieldDelim);

		for (int i = 0; i < props.size(); i++) {
			fieldName = "";
			fieldLen = 0;
			oneProp = props.get(i);
			// Direction resets only at top level; inside a sub-record an item without d keeps the
			// previous direction.
			if (layoutStack.isEmpty())
				fieldDir = 'b';

			ArrayList<String> attrs = AppDefinition.splitFields(oneProp, propDelim);
			// An item without a known t is a string field.
			fieldType = 1;
			for (int m = 0; m < attrs.size(); m++) {
				oneProp = attrs.get(m);
				int k = oneProp.indexOf(valueDelim);

				if (k < 1 || k == oneProp.length() - 1)
					continue;

				topRef = oneProp.substring(k + 1);
				oneProp = oneProp.substring(0, k).toLowerCase(Locale.US);

				if (oneProp.equals("n")) {
					// Only the first n is kept, and only the first l (see below).
					if (StringUtils.isEmpty(fieldName))	// if a field has multiple names
						fieldName = topRef;			// keep the first only
				}
				else if (oneProp.equals("t")) {
					char ch = topRef.toLowerCase(Locale.US).charAt( 0 );
					switch (ch) {
					case 's': // S = String
						fieldType = 1;
						break;
					case 'r': // R = Record
						fieldType = 2;
						break;
					case 't': // T = Text
						fieldType = 3;
						break;
					case 'n': // N = Numeric
						fieldType = 5;
						break;
					case 'd': // D = Date/Time
						fieldType = 6;
						break;
					// Falls through to default with no effect; unknown letters leave the type
					// unchanged.
					case 'e': // E = End Record
						fieldType = 4;
					default:
						break;
					}
				}
				else if (oneProp.equals("l")) {
					if (fieldLen == 0) {
						// A non-numeric length throws out of parseLayout.
						fieldLen = Integer.parseInt(topRef);
						if (fieldLen < 1) { // Fields must have length >= 1
							cs.addErrorLine(Messages.getString(0, "FieldLenUnderOne"));
							return (null);
						}
					}
				}
				else if (oneProp.equals("d")) {
					// Direction: input, output or both
					fieldDir = topRef.toLowerCase(Locale.US).charAt(0);
					if (fieldDir != 'i' && fieldDir != 'o')
						fieldDir = 'b';
				}
			} // processing one field or sub-record

			// Numeric and date fields ignore l and take no space. Record and text push the current
			// layout and start a new one, a record relative to 0 and text at 1; end pops it.
			switch (fieldType) {
			case 1:		// String
				curLayout.addField(fieldName, fieldType, fieldLen, fieldDir, -1, null);
				break;
			case 5:		// Numeric
			case 6:		// Date/Time
				curLayout.addField(fieldName, fieldType, 0, fieldDir, -1, null);
				break;
			case 2:		// Record
				layoutStack.push(curLayout);
				nameStack.push(fieldName);
				typeStack.push(new Integer(fieldType));
				curLayout = new ColumnSet(0);
				break;
			case 3:		// Text
				layoutStack.push(curLayout);
				nameStack.push(fieldName);
				typeStack.push(new Integer(fieldType));
				curLayout = new ColumnSet(1);
				break;
			case 4:		// End Record
				// An end with no open record or text is an error and yields null.
				if (layoutStack.size() == 0) {
					cs.addErrorLine(Messages.getString(0, "RecFormEndOutsideForm"));
					return (null);
				}
				ColumnSet lower = curLayout;
				curLayout = layoutStack.pop();
				oneProp = nameStack.pop();
				int lowerType = typeStack.pop().intValue();
				// The sub-layout gets the name from its opening item but the direction of the end
				// item.
				curLayout.addSubLayoutField(oneProp, lowerType, fieldDir, lower, -1);
				break;
			}     // processing one field or sub-record

		} // for items in current layout
		if (!layoutStack.isEmpty()) {
			cs.addErrorLine("Record or text item is not ended.");
			return (null);
		}
		return (curLayout);
	}

	// Constructors for ColumnSet

	/**
	 * private default constructor
	 */
	private ColumnSet() {
	}

	/**
	 * Creates an empty layout; fields are added one at a time.
	 * @param offset  the offset of the first field in the record.
	 */
	public ColumnSet(int offset) {
		this();
		this.baseOffset = offset;
		this.recordLength = 0;
	}

	/**
	 * Constructor for building a layout from a variable list.
	 * This constructor creates a layout containing the variables from the variable list.
	 * @param offset  the offset of the first field in the record.
	 */
	public ColumnSet(int offset, ArrayList<VariableValue> fieldList) {
		// Fields that fail to add, such as duplicate names, are dropped silently.
		this(offset);
		this.recordLength = 0;
		if (fieldList == null)
			return;
		int sz = fieldList.size();
		for (int i = 0; i < sz; i++) {
			VariableValue vv = fieldList.get(i);
			try {
				this.addField(vv.value, vv.type, vv.precision, vv.padChar, -1, vv.format);
			} catch (Exception ex) {
				// ignore this field
			}
		}
	}

	/**
	 * add a new field to this layout
	 * @param name			Field Name
	 * @param type			Field Type
	 * @param length		Field Length
	 * @param dir	    	Field direction
	 * @param index			Index where the field will be inserted in the fields array.
	 * 						It must not exceed the number of fields. If value is negative, add at the end.
	 * @param subLayout		The sub-layout part of this field
	 * 						or null if there is no sub-layout.
	 * @throws Exception if the field name is not unique or if the index is invalid
	 */
	private void addField(String name, int type, int length, char dir, int index,
		ColumnSet subLayout) throws Exception {
		if (index < 0)
			index = fields.size();
		String msg;
		// Names are compared case-sensitively; a duplicate throws before anything changes.
		for (int m = 0; m < fields.size(); m++)
			if (fields.get(m).value.equals(name)) {
				msg = StringUtils.formatString("Multiple fields named {0}.", name);
				throw new Exception(msg);
			}
		if (index > fields.size()) {
			String params[] = {String.valueOf(index), String.valueOf(fields.size())};
			msg = StringUtils.format("Field index {0} specified when there are only {1} existing fields.", params);
			throw new Exception(msg);
		}

		// To make room for the new field, add the length to the location of all following fields.
		if (index < fields.size() && length > 0) {
			for (int m = index; m < fields.size(); m++) {
				VariableValue shiftField = fields.get(m);
				shiftField.offset = shiftField.offset + length;
			}
		}

		VariableValue fld = new VariableValue();
		// Once a #text field exists, every other field, earlier or later, is a text part; #text
		// itself is not.
		if (hasText)
			fld.quoted = true;
		fld.value = name;
		fld.type = type;
		fld.precision = length;
		fld.padChar = dir;

		// Rebuilt with base 0, so offsets inside are relative to the field start.
		if (subLayout != null)
			fld.format = new ColumnSet(0, subLayout.fields);

		// Offset follows the previous field: previous at 6 with length 3 gives 9.
		if (index == 0)
			fld.offset = baseOffset;
		else {
			VariableValue prevFld = fields.get(index - 1);
			fld.offset = prevFld.offset + prevFld.precision;
		}

		if (fld.value.equals("#text")) {
			hasText = true;
			fld.quoted = false;
			for (VariableValue vv : fields)
				vv.quoted = true;
		}
		fields.add(index, fld);
		this.recordLength += length;
	}

	/**
	 * Add a field while building a layout.
	 * This is a version of addField() that receives a structure layout instead of a
	 * length. It allows correct computation of the length of this layout while keeping
	 * the knowledge of the internal structure of the sub layout.
	 * @param name			Field Name
	 * @param type			Field Type
	 * @param dir	    	Field direction
	 * @param subLayout		The sub-layout part of this field
	 * @param index			Index where the field will be inserted in the fields array.
	 * 						It must not exceed the number of fields. If value is negative, add at the end.
	 * @throws Exception if the field name is not unique or if the index is invalid
	 */
	private void addSubLayoutField(String name, int type, char dir, ColumnSet subLayout, int index)
		throws Exception {
		// Same rules as addField, but the length comes from the sub-layout.
		if (index < 0)
			index = fields.size();
		String msg;
		for (int m = 0; m < fields.size(); m++)
			if (fields.get(m).value.equals(name)) {
				msg = StringUtils.formatString("Multiple fields named {0}.", name);
				throw new Exception(msg);
			}
		if (index > fields.size()) {
			String params[] = { String.valueOf(index), String.valueOf(fields.size()) };
			msg = StringUtils.format("Field index {0} specified when there are only {1} existing fields.", params);
			throw new Exception(msg);
		}

		// To make room for a record, add its length to the location of all following fields.
		if (type == 2 && index < fields.size()) {
			for (int m = index; m < fields.size(); m++) {
				VariableValue shiftField = fields.get(m);
				shiftField.offset = shiftField.offset + subLayout.recordLength;
			}
		}

		VariableValue fld = new VariableValue();

		// Store the sub-layout, used to access fields within this sub-record.
		fld.format = subLayout;

		fld.value = name;
		fld.type = type;
		fld.padChar = dir;

		// The length of a record is the length of its sub layout.
		if (type == 2)
			fld.precision = subLayout.recordLength;
		else
			fld.precision = 0;

		if (index == 0)
			fld.offset = baseOffset;
		else {
			VariableValue prevFld = fields.get(index - 1);
			fld.offset = prevFld.offset + prevFld.precision;
		}

		fields.add(index, fld);
		this.recordLength += fld.precision;

	}

	/**
	 * Search for field with given name in the top level fields array.
	 * @param fieldName	the name of the physical field to find
	 * @param posI		location in fields array (returned)
	 * @param typeI		the data type of the field at posI
	 * @param offsetI	the position within the physical rec of the top level field at posI
	 * @param lengthI	the length of the top level field at posI
	 * @return false if no fields with the given name
	 */
	public boolean findFieldOffsets(String fieldName, IntHolder posI, IntHolder typeI, IntHolder offsetI,
		IntHolder lengthI) {
		// Case-sensitive; on no match the outputs are -1, 0, -1, 0.
		for (int m = 0; m < fields.size(); m++) {
			VariableValue vv = fields.get(m);
			if (vv.value.equals(fieldName)) {
				posI.value = m;
				typeI.value = vv.type;
				offsetI.value = vv.offset;
				lengthI.value = vv.precision;
				return true;
			}
		}

		posI.value = -1;
		typeI.value = 0;
		offsetI.value = -1;
		lengthI.value = 0;
		return false;
	}

	/**
	 * Names may contain dots, so longer prefixes are tried: for "a.b.c", "a", then "a.b", then
	 * "a.b.c".
	 */
	public boolean resolveFieldPath(String fullPath, StateHolder state) {
		String fieldName;
		String rest = "";
		VariableValue vv = null;
		int position = fullPath.indexOf(".");
		if (position == -1) {
			fieldName = fullPath;
			rest = "";
		} else {
			fieldName = fullPath.substring(0, position);
			rest = fullPath.substring(position + 1);
		}

		// A case-insensitive match is taken first and replaced by an exact-case match if one
		// exists.
		vv = findFieldIgnoreCase(fieldName);
		for (int m = 0; m < fields.size(); m++) {
			VariableValue fii = fields.get(m);
			if (fii.value.compareTo(fieldName) == 0) {
				vv = fii;
				break;
			}
		}

		// Longer prefixes use only the case-insensitive match.
		while (vv == null && position > -1) {
			position = fullPath.indexOf(".", ++position);
			if (position == -1) {
				fieldName = fullPath;
				rest = "";
			} else {
				fieldName = fullPath.substring(0, position);
				rest = fullPath.substring(position + 1);
			}
			vv = findFieldIgnoreCase(fieldName);
		}

		if (vv == null) {
			state.state = null;
			return false;
		}

		// At this point, a valid field is found.
		// If this is the exact field we were looking for then return it.
		if (position == -1) {
			state.state = vv;
			return true;
		}

		// The field found must be a structure that can have contents.
		switch (vv.type) {
			// A string, numeric or date field has no contents to descend into.
			case 1:
			case 5:
			case 6:
				state.state = null;
				return false;

			case 2:
			case 3:
				// Scan the subLayout for the rest of the path.
				return vv.format.resolveFieldPath(rest, state);
		}

		state.state = null;
		return false;
	}

	/**
	 * Like resolveFieldPath, but also returns the dotted name of the field found.
	 */
	public boolean resolveFieldPathName(String fullPath, StateHolder state, StringHolder nameI) {
		String fieldName;
		String rest = "";
		int position = fullPath.indexOf(".");
		if (position == -1) {
			fieldName = fullPath;
			rest = "";
		} else {
			fieldName = fullPath.substring(0, position);
			rest = fullPath.substring(position + 1);
		}

		VariableValue vv;
		// Each retry widens the prefix: for "a.b.c" with no "a", position = 1 + 1 + 1 = 3, giving
		// "a.b" and rest "c".
		for (vv = findFieldIgnoreCase(fieldName); vv == null && !StringUtils.isEmpty(rest); vv = findFieldIgnoreCase(fieldName)) {
			position = rest.indexOf(".");
			if (position == -1) {
				fieldName = fullPath;
				rest = "";
			} else {
				position += fieldName.length() + 1;
				fieldName = fullPath.substring(0, position);
				rest = fullPath.substring(position + 1);
			}
		}

		if (vv == null) {
			state.state = null;
			nameI.value = "";
			return false;
		}

		if (position == -1) {
			state.state = vv;
			nameI.value = vv.value;
			return true;
		}

		switch (vv.type) {
			case 1:
			case 5:
			case 6:
				state.state = null;
				nameI.value = vv.value;
				return false;

			case 2:
			case 3:
				StringHolder subName = new StringHolder();
				boolean found = vv.format.resolveFieldPathName(rest, state, subName);
				// The returned name uses the stored names joined by dots, so its case follows the
				// layout, not the path.
				if (found)
					nameI.value = vv.value + "." + subName.value;
				else
					nameI.value = "";
				return found;
		}

		state.state = null;
		nameI.value = "";
		return false;
	}

	/**
	 * Returns the first match in field order.
	 */
	private VariableValue findFieldIgnoreCase(String fieldName) {
		for (int m = 0; m < fields.size(); m++) {
			VariableValue vv = fields.get(m);
			if (vv.value.equalsIgnoreCase(fieldName))
				return vv;
		}
		return null;
	}
}
