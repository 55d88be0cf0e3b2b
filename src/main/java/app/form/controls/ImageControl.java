package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import app.util.IntHolder;

import java.util.ArrayList;

// ImageControl displays an image.

public final class ImageControl extends ItemBase
{
	// Image settings.
	public String imageSource;
	/**
	 * Set by loadProperties: 1 "f", 2 "tl", 3 "tr", 4 "bl", 5 "br". Any other value, and the
	 * default, is 0.
	 */
	public int placement;

	// Expression evaluation objects.
	private ItemHolder imageSourceExpr;

	public ImageControl()
	{
		imageSourceExpr = new ItemHolder();
		placement = 0;

		// The aspect ratio is unlocked until a "lar" entry sets it.
		locked = false;

		properties.add(new ControlProperty("ImageSource", 6, 0));
		properties.add(new ControlProperty("LockAspectRatio", 3, 0));
		properties.add(new ControlProperty("ImagePlacement", 7, 0));

		// Create events.
		flags.add(new ControlEvent("Click"));
	}

	@Override
	public String getKind()
	{
		return "FCImage";
	}

	// Validate all formulas within the object.
	@Override
	public String checkFormulas(AppDefinition appDef, String subPrefix)
	{
		StringBuilder sb = new StringBuilder();

		IntHolder resStartPos = new IntHolder();
		IntHolder resEndPos = new IntHolder();

		// Validate the image source.
		int errorCode = FormulaParser.parseCore(appDef, imageSource, null, imageSourceExpr, resStartPos, resEndPos);

		if (errorCode == 1)
		{
			// Code 1 is not reported; use the application's shared item.
			imageSourceExpr.item = appDef.evalContext.item;
		}
		else if (errorCode != 0)
		{
			AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "ImageSource"), errorCode, imageSource, resStartPos.value, resEndPos.value);
		}
		else if (imageSourceExpr.item.getResultType() != Value.TEXT)
		{
			String message = null;
			String[] parms = {StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "ImageSource"),	Messages.getText("TypeString") };
			Messages.getText("TypeString");
			message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
			AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, message);
		}

		String superEval = super.checkFormulas(appDef, subPrefix);

		// The base class messages are joined with a newline only when both parts are non-empty.
		if (StringUtils.isEmpty(superEval) == false)
		{
			if (sb.length() > 0)
			{
				sb.append('\n');
			}

			sb.append(superEval);
		}

		return sb.toString();
	}

	// Call this to recalc the control's display properties.
	// Return false if it's unable to set them.
	@Override
	public boolean applyColors(ClientSession clientSession)
	{
		PageHolder page = new PageHolder();

		// Get the image source.
		if (imageSourceExpr.item.calculate(clientSession, page) != 0)
		{
			clientSession.addErrorLine(StringUtils.formatString(Messages.getTextFor(0, "EvalFormulaErr"), StringUtils.formatString(Messages.getTextFor(0, "FormulaSpecProperty"), "ImageSource")));
			return false;
		}

		clientSession.clientState.handlers.put(name + ".ImageSource", page.page);
		// The result of super.applyColors is returned, so a base class failure is reported.
		return super.applyColors(clientSession);
	}

	// Give a vector in which each element is a property:value pair,
	// to update the object's properties.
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
			String propValue = currProperty.substring(colonPos + 1);

			if (propName.equals("is"))
			{
				imageSource = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("pl"))
			{
				// Placement codes are matched case-sensitively, and an unknown code resets
				// placement to 0.
				if (propValue.equals("f"))
				{
					placement = 1;
				}
				else if (propValue.equals("tl"))
				{
					placement = 2;
				}
				else if (propValue.equals("tr"))
				{
					placement = 3;
				}
				else if (propValue.equals("bl"))
				{
					placement = 4;
				}
				else if (propValue.equals("br"))
				{
					placement = 5;
				}
				else
				{
					placement = 0;
				}
			}
			else if (propName.equals("lar"))
			{
				// "lar" sets the inherited locked flag.
				locked = AppDefinition.parseYesNo(propValue, false);
			}
			else
			{
				// Names not handled here, such as base class properties, are passed to
				// setProperty.
				setProperty(propName, propValue);
			}
		}
	}

}
