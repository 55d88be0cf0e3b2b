/*
 * Runs a menu step in which each item has a display formula, an optional voice formula and a
 * connector, plus an escape connector for cancelling. validate adds one item per parameter list,
 * while load reads the menu type, top row and escape connector. render reports configuration
 * errors, such as a top row outside 1 to 80 or a display formula that does not yield a single
 * string. execute evaluates each display formula, gives the lines and style to the session and
 * calls hostRestore. It then takes the selected item's connector, or the escape connector, as the
 * next token.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.formula.FormulaParser;
import app.util.Counter;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Vector;

final public class MenuCommand extends FlowItem
{
	private StringPair escapeConnector;
	/**
	 * menuType is 1, 2 or 3 as set in load; topRow is one-based and is checked by render against 1
	 * to 80.
	 */
	private int menuType = 1, topRow = 1;
	private ArrayList<ConnectorValue> menuItems = new ArrayList<ConnectorValue>();

	/**
	 * Rebuilt on each execute and returned by getDetail.
	 */
	private String statusText = "";

	public MenuCommand(String itemId, String itemName)
	{
		super(itemId, itemName);
	}

	private String getEscapeText()
	{
		return this.escapeConnector == null ? "" : this.escapeConnector.label;
	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine)
	{
		StringBuilder ret = new StringBuilder();
		IntHolder startPos = new IntHolder(), length = new IntHolder();
		Counter fc = new Counter();

		if (this.topRow < 1 || this.topRow > 80)
			AppDefinition.appendValidationError(ret, context, location, this.getTypeName(), this.getName(),
					Messages.get("ValidErr_StartRowOutOfRange"));

		AppDefinition.validateItemReference(appDef, ret, context, location, this.getTypeName(), this.getName(),
				this.getEscapeText(), Messages.get("NextItem_Cancel"), subroutine);

		if (this.menuItems.size() == 0)
			AppDefinition.appendValidationError(ret, context, location, this.getTypeName(), this.getName(),
					Messages.get("ValidErr_NoMenuItemsDefined"));

		// seq numbers the items from 1 for the menu-item reference message, so the third item
		// reports as 3.
		int result, seq = 0;

		for (int i = 0; i < this.menuItems.size(); i++)
		{
			ConnectorValue cv = this.menuItems.get(i);

			seq++;

			if (StringUtils.isEmpty(cv.name))
				AppDefinition.appendValidationError(ret, context, location, this.getTypeName(), this.getName(),
						Messages.get("ValidErr_MenuItemHasNoDesc"));
			else if ((result = FormulaParser.parseCounting(appDef, cv.name, null, fc, startPos, length)) != 0)
				AppDefinition.appendFormulaError(ret, context, location, this.getTypeName(), this.getName(),
						Messages.get("FormulaMenuItemDisplay"), result, cv.name, startPos.value, length.value);
			else if (fc.count != 1)
				AppDefinition.appendValidationError(
						ret,
						context,
						location,
						this.getTypeName(),
						this.getName(),
						StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
								new String[] { Messages.get("FormulaMenuItemDisplay"), Messages.get("TypeString") }));

			// The voice formula is optional and is checked the same way only when present.
			if (!StringUtils.isEmpty(cv.value))
			{
				if ((result = FormulaParser.parseCounting(appDef, cv.value, null, fc, startPos, length)) != 0)
					AppDefinition.appendFormulaError(ret, context, location, this.getTypeName(), this.getName(),
							Messages.get("FormulaMenuItemVoiceCmd"), result, cv.value, startPos.value, length.value);
				else if (fc.count != 1)
					AppDefinition.appendValidationError(
							ret,
							context,
							location,
							this.getTypeName(),
							this.getName(),
							StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
									new String[] { Messages.get("FormulaMenuItemVoiceCmd"), Messages.get("TypeString") }));
			}

			AppDefinition.validateItemReference(appDef, ret, context, location, this.getTypeName(), this.getName(), cv.getConnectorName(),
					StringUtils.formatInt(Messages.get("NextItem_MenuItem"), seq), subroutine);
		}

		return ret.toString();
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> parameterList)
	{
		String name = "", value = "";
		StringPair connector = null;

		for (int i = 0; i < parameterList.size(); i++)
		{
			String line = parameterList.get(i);
			int index = line.indexOf(':');

			if (index < 1 || index == line.length() - 1)
				continue;

			// Keys are lower-cased before matching here, unlike in load.
			String key = line.substring(0, index).toLowerCase();
			String v = line.substring(index + 1);

			if (key.equals(""))
				name = AppDefinition.unquote(v);
			else if (key.equals(""))
				value = AppDefinition.unquote(v);
			else if (key.equals(""))
				connector = FlowItem.parseConnector(v, String.format("", Integer.valueOf(this.menuItems.size())));
		}

		this.addMenuItem(name, value, connector);
		return true;
	}

	@Override
	public String getDetail()
	{
		return this.statusText;
	}

	public boolean addMenuItem(String name, String value, StringPair connector)
	{
		ConnectorValue cv = new ConnectorValue(name, value, connector);
		this.menuItems.add(cv);

		return true;
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> parameterList)
	{
		// Only topRow is reset on each load; menuType keeps its earlier value when no type key is
		// given.
		this.topRow = 1;

		try
		{
			for (int i = 0; i < parameterList.size(); i++)
			{
				ArrayList<String> kvp = AppDefinition.splitFields(parameterList.get(i), ':');

				if (kvp.size() < 2)
					continue;

				if (kvp.get(0).equals("type"))
				{
					if (kvp.get(1).equals(""))
						this.menuType = 1;
					else if (kvp.get(1).equals(""))
						this.menuType = 3;
					else if (kvp.get(1).equals(""))
						this.menuType = 2;
				}
				else if (kvp.get(0).equals("top"))
					this.topRow = Integer.parseInt(kvp.get(1));
				else if (kvp.get(0).equals("escnext"))
					this.escapeConnector = FlowItem.parseConnector(kvp.get(1), "EscapeConnector");
			}
		}
		catch (Exception e)
		{
			session.addErrorLine(e.getMessage());
			session.addErrorLine(StringUtils.format(Messages.get(0, "Loading"), new String[] { this.getTypeName(), this.getLabel() }));
			return false;
		}

		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef)
	{
		ItemHolder ih = new ItemHolder();
		this.statusText = StringUtils.formatString("Menu Type [{0}];", String.valueOf(this.menuType));

		try
		{
			Vector<String> items = new Vector<String>();
			int type = 0;

			// Styles 1 to 3 pass through unchanged; any other menuType leaves the style at 0.
			switch (this.menuType)
			{
			case 1:
				type = 1;
				break;
			case 2:
				type = 2;
				break;
			case 3:
				type = 3;
				break;
			}

			for (int i = 0; i < this.menuItems.size(); i++)
			{
				String prefix = "";

				switch (this.menuType)
				{
				case 2:
					// Style 2 numbers the first ten items and style 3 only the first nine, so the
					// tenth item (i = 9) gets "10-" only in style 2.
					if (i + 1 <= 10)
						prefix = "" + String.valueOf(i + 1) + "-";
					break;
				case 3:
					if (i + 1 < 10)
						prefix = String.valueOf(i + 1) + "-";
					break;
				}

				// Cache key made from the step label, a plus sign and the zero-based item
				// position, for example "Main+0" for the first item of a step labelled Main.
				String tag = this.getLabel() + String.valueOf('+') + "" + String.valueOf(i);

				// Parsed display formulas are cached per menu item
				if (session.clientState.passwordErrors.containsKey(tag))
				{
					ih.item = session.clientState.passwordErrors.get(tag);
				}
				else
				{
					// Parses the display formula only once per session and item; later runs reuse
					// the result stored in the map.
					FormulaParser.parse(appDef, this.menuItems.get(i).name, null, ih);
					session.clientState.passwordErrors.put(tag, ih.item);
				}

				int result = ih.item.calculate(session);

				if (result == 0)
				{
					items.addElement(prefix + ih.item.getText());
				}
				else
				{
					session.addErrorLine(StringUtils.format(Messages.get(0, "EvalFormulaErrSpec"),
							new String[] { Messages.get(0, "FormulaMenuItemDisplay"), String.valueOf(i + 1) }));
					// A failed item still adds its prefix, so line positions stay aligned with
					// menuItems indices for the selection below.
					items.addElement(prefix);
				}

			}

			session.menuLines = items;
			session.menuStyle = type;
			// menuTop is zero-based, so a topRow of 1 becomes 0, while clearRows gets the
			// one-based row.
			session.menuTop = this.topRow - 1;
			session.menuColumn = 1;
			session.clearRows(this.topRow, -1);
			session.menuSelection = 0;

			// Starts as the escape key; unless hostRestore changes it to a carriage return, the
			// escape connector is chosen.
			session.menuKey = '\u001b';

			session.hostRestore();

			int index = session.menuSelection;

			if (session.menuKey == '\r')
			{
				// A selection outside the item range is treated the same as escape.
				if (index > -1 && index <= this.menuItems.size() - 1)
				{
					this.statusText = StringUtils.format("{0} Menu Item Selected [{1}];Escape Key Pressed [False];",
							new String[] { this.statusText, this.menuItems.get(index).name });

					session.clientState.token = this.menuItems.get(index).getConnectorName();
				}
				else
				{
					this.statusText = StringUtils.formatString("{0} Escape Key Pressed [True];", this.statusText);
					session.clientState.token = this.getEscapeText();
				}
			}
			else
			{
				this.statusText = StringUtils.formatString("{0} Escape Key Pressed [True];", this.statusText);
				session.clientState.token = this.getEscapeText();
			}

		}
		catch (Exception e)
		{
			session.addErrorLine(e.getMessage());
			return false;
		}

		return true;
	}

	@Override
	public String getTypeName()
	{
		return "Menu";
	}
}
