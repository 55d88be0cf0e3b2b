/*
 * A flow item for a comment line: rendering gives an empty string, and load, validate and execute
 * do nothing and always return true. Its type name is "Comment" and its detail is empty.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.login.ClientSession;

import java.util.ArrayList;

public final class CommentStatement extends FlowItem
{
	public CommentStatement(String itemId, String itemName)
	{
		super(itemId, itemName);
	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine)
	{
		// The comment has no rendered form, whatever definition, context or location is passed.
		return "";
	}

	@Override
	public boolean execute(ClientSession clientSession, AppDefinition appDef)
	{
		return true;
	}

	@Override
	public boolean load(ClientSession clientSession, ArrayList<String> source)
	{
		return true;
	}

	@Override
	public boolean validate(ClientSession clientSession, ArrayList<String> source)
	{
		return true;
	}

	@Override
	public String getTypeName()
	{
		return "Comment";
	}

	@Override
	public String getDetail()
	{
		return "";
	}
}
