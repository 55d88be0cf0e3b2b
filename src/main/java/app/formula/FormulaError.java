/*
 * Holds formula error names in one array that starts with "none". The names cover missing or
 * unknown items, recordset and property access, parameter problems, quoting and parenthesis
 * errors, and numeric faults such as division by zero. As an interface constant, classes that
 * implement it can read the array without qualifying it.
 */
package app.formula;

public interface FormulaError {
	/**
	 * Each name's position in the array is its index, so inserting an entry shifts every name
	 * after it.
	 */
	static final String[] errorMessages = {
		"none", "noFormula", "unallowedOperation", "unrecognizedItem",
		"invalidRecordSet", "recordSetNotOpen", "recordSetAccess", "unrecognizedSysvar", "unrecognizedFunction",
		"unrecognizedEscape", "unrecognizedOperator", "unrecognizedProperty", "controlWithoutProperty",
		"unrecognizedControlProperty", "inaccessibleControlProperty", "formWithoutProperty", "unrecognizedFormProperty",
		"inaccessibleFormProperty", "parameterCountWrong", "parameterTypeWrong", "parameterTypeMismatch",
		"commaNotInFunction", "unclosedQuotes", "invalidFormatMask", "dateFmtStrMismatch", "unableToParseDate",
		"stringWrongLength", "illegalSpaces", "mismatchedParenthesis", "missingOperator", "multipleOperators",
		"missingParameter", "misplacedSysvar", "misplacedProperty", "misplacedDecimal", "multipleDecimals",
		"divideByZero", "modulusByZero", "invalidNumericCharacter", "incompleteNumber", "valueOutOfRange",
		"nonIntegerValue", "nonNumericString", "fieldNameDoesNotApply", "formulaException", "invalidFileName", 
		"sysvarWithoutProperty", "invalidCultureSpecification"
	};
}
