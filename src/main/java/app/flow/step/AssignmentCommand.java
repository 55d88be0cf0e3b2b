/*
 * Runs a flow step that holds a list of assignments and then moves on to the next connector. load
 * adds one SingleAssignment for each parameter list that names a target or formula, while validate
 * adds one on every call. render checks every assignment, gathers their error text and counts how
 * many target a form. execute relies on that count, so render must run first for any batching to
 * happen. Form-target assignments are then sent to the session in batches, and the others are
 * applied one at a time.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public class AssignmentCommand extends FlowItem
{
	/**
	 * Read from the "next" key in load; execute gives its label to the session as the token for
	 * the following step.
	 */
	protected StringPair nextConnector;
	protected ArrayList<SingleAssignment> items = new ArrayList<SingleAssignment>();
	
	/**
	 * Shared by every apply and batch call, so getDetail reports the latest status text.
	 */
	private StringHolder status = new StringHolder();
	
	/**
	 * Number of form-target assignments found by the last render; zero makes execute apply every
	 * item on its own.
	 */
	private int validCount = 0;

	public AssignmentCommand(String itemId, String itemName)
	{
		super(itemId, itemName);
	}

	private String getNextText()
	{
		return this.nextConnector == null ? "" : this.nextConnector.label;
	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine)
	{
		StringBuilder ret = new StringBuilder();
		ArrayList<String> results = new ArrayList<String>();
		
		// Reset so that repeated renders do not add to an old count.
		this.validCount = 0;
		
		for (int i = 0; i < this.items.size(); i++)
		{
			SingleAssignment sa = this.items.get(i);
			String result = sa.validate(appDef, context, location, subroutine);
			
			if (sa.getFormTarget())
				++this.validCount;
			
			if (!StringUtils.isEmpty(result))
				results.add(result);
		}

		String[] sa = new String[results.size()];
		results.toArray(sa);
		
		// Joins the non-empty error texts with newlines; the next-connector check below appends to
		// the same builder.
		ret.append(StringUtils.join(String.valueOf('\n'), sa));
		
		AppDefinition.validateItemReference(appDef, ret, context, location, this.getTypeName(), this.getName(),
				this.getNextText(), Messages.get("NextItem_Next"), subroutine);
		
		return ret.toString();
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> parameterList)
	{
		SingleAssignment sa = new SingleAssignment();
		
		for (int i = 0; i < parameterList.size(); i++)
		{
			String line = parameterList.get(i);
			int index = line.indexOf(':');

			if (index < 1 || index == line.length() - 1)
				continue;

			String key = line.substring(0, index);
			String value = line.substring(index + 1);

			if (key.equals(""))
				sa.target = value;
			else if (key.equals(""))
				sa.formula = AppDefinition.unquote(value);
		}
		
		this.items.add(sa);

		return true;
	}

	@Override
	public String getTypeName()
	{
		return "Assignment";
	}

	@Override
	public String getDetail()
	{
		return this.status.value;
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> parameterList)
	{
		SingleAssignment sa = new SingleAssignment();
		
		for (int i = 0; i < parameterList.size(); i++)
		{
			String line = parameterList.get(i);
			int index = line.indexOf(':');

			if (index < 1 || index == line.length() - 1)
				continue;

			String key = line.substring(0, index);
			String value = line.substring(index + 1);

			if (key.equals(""))
				sa.target = value;
			else if (key.equals(""))
				sa.formula = AppDefinition.unquote(value);
			else if (key.equals("next"))
				this.nextConnector = FlowItem.parseConnector(value, "NextConnector");
		}

		// A parameter list that sets neither target nor formula adds no assignment.
		if (!StringUtils.isEmpty(sa.target) || !StringUtils.isEmpty(sa.formula))
			this.items.add(sa);

		return true;
	}
	
	private boolean runBatch(ArrayList<SingleAssignment> batch, ClientSession session, AppDefinition appDef)
	{
		// An empty batch succeeds without a call to the session.
		if (batch.size() > 0)
			return session.processRecords(batch, appDef, this.status);
			
		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef)
	{
		boolean result = true;
		int i = 0;

		if (this.validCount == 0)
		{
			// Stops at the first assignment that fails; later ones are not applied.
			for (; result && i < this.items.size(); i++)
				result = this.items.get(i).apply(session, appDef, this.status);
		}
		else
		{
			ArrayList<SingleAssignment> batch = new ArrayList<SingleAssignment>(this.items.size());
			
			// Example: items F1, F2, X, F3, where F marks a form target, run as batch [F1, F2],
			// then X alone, then batch [F3] after the loop.
			for (; result && i < this.items.size(); i++)
			{
				SingleAssignment sa = this.items.get(i);
				
				if (sa.getFormTarget())
				{
					batch.add(sa);
					continue;
				}
				
				/// Form-target assignments are batched; any other assignment first runs the pending batch.
				result = this.runBatch(batch, session, appDef);
				batch.clear();
				
				if (result)
					result = sa.apply(session, appDef, this.status);
			}
			
			// Sends the form-target assignments left over after the last non-form item.
			if (result && batch.size() > 0)
				result = this.runBatch(batch, session, appDef);
		}
		
		session.clientState.token = this.nextConnector.label;
		return result;
	}
}
