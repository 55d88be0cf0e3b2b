package app.flow.step;

public class ParamSpec
{
public int    kind;
public int    repeat;
public String label;
public String value;
public boolean hidden;

/**
 * Kind and repeat default to 1, while label and value stay null.
 */
public ParamSpec()
{
	kind = 1;
	repeat = 1;
}

public ParamSpec(int kind, int repeat, String label, String value, boolean hidden)
{
	this.kind = kind;
	this.repeat = repeat;
	this.label = label;
	this.value = value;
	this.hidden = hidden;
}
}
