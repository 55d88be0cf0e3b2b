package app.form.controls;

import java.util.ArrayList;
import java.util.HashMap;

// The form itself: a container of child controls with its own events.

public class FormComponent extends CompositeControl
{
	public FormComponent()
	{
		// Add events.
		flags.add(new ControlEvent("Load"));
		flags.add(new ControlEvent("Unload"));
		flags.add(new ControlEvent("Resize"));
	}

	@Override
	public String getKind()
	{
		return "FCFormComponent";
	}

	public void loadProperties(ArrayList<String> pairs)
	{
		for (int i = 0; i < pairs.size(); i++)
		{
			String currProperty = pairs.get(i);
			int colonPos = currProperty.indexOf(':');

			// Validate the data found.
			if (colonPos < 1 || colonPos == currProperty.length() - 1)
			{
				continue;
			}

			String propName = currProperty.substring(0, colonPos);

			setProperty(propName, currProperty.substring(colonPos + 1));
		}
	}

	@Override
	public void countName(HashMap<String, Integer> names)
	{
		// This form's own name is counted before the name of each direct child.
		super.countName(names);

		// Also apply to all child controls.
		for (int i = 0; i < children.size(); i++)
		{
			children.get(i).countName(names);
		}
	}

}
