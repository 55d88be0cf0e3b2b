package app.flow.step;

public class ParamSpec
{
public int    column;
public int    row;
public String formula;
public String value;
public boolean hidden;

/**
 * Column and row default to 1, while formula and value stay null.
 */
public ParamSpec()
{
	column = 1;
	row = 1;
}

public ParamSpec(int column, int row, String formula, String value, boolean hidden)
{
	this.column = column;
	this.row = row;
	this.formula = formula;
	this.value = value;
	this.hidden = hidden;
}
}
