/*
 * Variant of the assignment step that sends all form-target assignments to the session in one
 * timed call with a stored index. Every override except load and execute only hands off to the
 * parent.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.login.ClientSession;

import java.util.ArrayList;

final public class IndexedAssignmentCommand extends AssignmentCommand
{
	private int index = 0;

	public IndexedAssignmentCommand(String itemId, String itemName)
	{
		super(itemId, itemName);
	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine)
	{
		return super.render(appDef, context, location, subroutine);
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> parameterList)
	{
		return super.validate(session, parameterList);
	}

	@Override
	public String getTypeName()
	{
		return super.getTypeName();
	}

	@Override
	public String getDetail()
	{
		return super.getDetail();
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> parameterList)
	{
		for (int i = 0; i < parameterList.size(); i++)
		{
			String line = parameterList.get(i);
			int index = line.indexOf(':');

			if (index < 1 || index == line.length() - 1)
				continue;

			String key = line.substring(0, index);
			String value = line.substring(index + 1);

			if (key.equals(""))
				this.index = Integer.valueOf(value);
		}

		// The parent then reads the same lines for target, formula and next connector.
		return super.load(session, parameterList);
	}
	
	@Override
	public boolean execute(ClientSession session, AppDefinition appDef)
	{
		ArrayList<SingleAssignment> formAssigns = new ArrayList<SingleAssignment>(this.items.size());
		
		for (SingleAssignment sa : this.items)
		{
			// Tests each item directly instead of using the count set by render; assignments
			// without a form target are not run.
			if (sa.getFormTarget())
				formAssigns.add(sa);
		}
		
		boolean result = true;
		
		if (formAssigns.size() > 0)
		{
			try
			{
				result = session.processRecordsWithTimeout(formAssigns, this.index);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = false;
			}
		}
		
		session.clientState.token = this.nextConnector.label;
		return result;

	}
}
