/*
 * Checks and performs one assignment of a formula's value to a target written as a text id: an
 * "@_" system variable, a data item or one of its fields, a variable, an input field, a form
 * property, or a control property. validate parses the formula into formulaHolder, resolves the
 * target's kind and type, and collects error text. apply evaluates the formula against the client
 * session and writes the result into session state, a record set or a control. createAnimator
 * evaluates the formula for a special control property and gets an animator for it from the
 * on-screen widget. apply re-parses when nothing is parsed yet, but createAnimator reads
 * formulaHolder.item directly, so a parse must come first.
 */
package app.flow.step;

import android.animation.Animator;

import app.engine.AppDefinition;
import app.form.controls.ControlProperty;
import app.formula.FieldReferenceOperand;
import app.formula.Formula;
import app.formula.FormulaParser;
import app.formula.FunctionCall;
import app.formula.SystemVariable;
import app.formula.SystemVariableKind;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.DateUtils;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.screens.FormScreen;
import com.brinetia.mobileclient.ui.presenter.Presenter;

import java.util.ArrayList;

public final class SingleAssignment
{
	private String formName;
	/**
	 * Target id such as "Orders.Qty" or "Panel.Button.Text". validate, apply and createAnimator
	 * trim it in place.
	 */
	protected String target;
	protected String formula;
	/**
	 * Parsed formula filled by validate, or by apply when empty, and reused by later apply and
	 * createAnimator calls.
	 */
	private ItemHolder formulaHolder;
	/**
	 * True after validate when the target is a form or control property, or when an error-free
	 * formula holds a field reference with mode 1 or 4.
	 */
	private boolean formTarget;

	public SingleAssignment()
	{
		formName = "";
		target = "";
		formula = "";
		formulaHolder = new ItemHolder();
		formTarget = false;
	}

	public boolean getFormTarget()
	{
		return formTarget;
	}

	/**
	 * Returns all validation messages joined into one string, empty when the assignment is valid.
	 * targetType stays 0 while the target's type is unknown; otherwise it holds the type code that
	 * the formula's result type must match. formTarget is reset at the start, so each call
	 * recomputes it.
	 */
	public String validate(AppDefinition appDef, String context, String location, int subroutine)
	{
		String targetId;
		int controlPos;
		int targetType;
		String targetName;
		String controlPath;
		String controlName;
		String propertyName;
		IntHolder errPosHolder;
		IntHolder errLenHolder;
		StateHolder dataTypeHolder;
		StringBuilder allErrors = new StringBuilder();
		FlowItem targetFlowItem;
		FormItem formItem;
		int lastDot = 0;
		Object curControlObj;
		FormItem targetFormItem;
		ItemBase controlItem;
		ControlProperty controlProp;
		String[] errParams;
		int markerPos;
		SystemVariable sysVar;

		targetType = 0;
		formTarget = false;

		if (target != null)
			target = target.trim();
		targetId = target;

		if (StringUtils.isEmpty(targetId))
			AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_NoTarget"));
		else if (targetId.length() > 2 && (targetId.charAt(0) == '@'))
		{
			// "@_" prefix names a system variable
			if (targetId.charAt(1) == '_')
			{
				sysVar = new SystemVariable();
				sysVar.parse(targetId);
				// Settable variables take their value type from the parsed flags. The read-only
				// ones listed are reported as unsettable, and any other kind as unrecognised.
				switch (sysVar.kind)
				{
					case CommState:
					case Elapsed:
					case LastErrorCode:
					case LastErrorMessage:
					case UserData1:
					case UserData2:
					case UserData3:
					case UserData4:
					case UserData5:
					case ScanCount:
						targetType = sysVar.flags;
						break;
					case Count:
					case Date:
					case Device:
					case DeviceGroup:
					case Env:
					case IsCapable:
					case LanguageID:
					case LocalFilePath:
					case LocalRepositoryPath:
					case Location:
					case OrgUnit:
					case Scan:
					case Promo:
					case ScreenRows:
					case ScreenColumns:
					case Time:
					case UserID:
					case User:
					case UserFirstName:
					case UserLastName:
					case UserCompanyName:
					case UserEmailAddress:
					case UserPhoneNumber:
					case AppID:
					case AppDescription:
					case AppVersion:
					case TransactionGUID:
					case UtcDate:
					case UtcTime:
					case RuntimeData:
						AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnsettableTarget"));
						break;
					default :
						AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnrecogTarget"));
						break;
				}
			}
			else
				AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnrecogTarget"));
		}
		else
		{
			// Split at the first dot: "Orders.Qty" gives item "Orders" and field "Qty".
			controlPos = targetId.indexOf('.');
			controlName = "";
			propertyName = "";
			if (controlPos == -1)
				targetName = targetId;
			else
			{
				targetName = targetId.substring(0, controlPos);
				controlName = targetId.substring(controlPos + 1);
			}

			targetFlowItem = appDef.items.findByHandle(targetName);
			dataTypeHolder = new StateHolder();
			if (targetFlowItem == null)
			{
				// no item by that name: the target may be a control property on the form
				curControlObj = null;
				// lastDot is used here as a list index. It equals the size when no item is a
				// FormItem, which the next check turns into null.
				for (lastDot = 0; lastDot < appDef.items.size(); lastDot++)
				{
					curControlObj = appDef.items.elementAt(lastDot);
					if (curControlObj instanceof FormItem)
						break;
				}
				if (lastDot == appDef.items.size())
					curControlObj = null;
				if (curControlObj == null)
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnrecogTarget"));
				else
				{
					formTarget = true;
					// The property is looked up on appDef.form, not on the item found by the scan.
					formItem = appDef.form;
					// Split at the last dot this time: "Panel.Button.Text" gives control path
					// "Panel.Button" and property "Text".
					controlPos = targetId.lastIndexOf('.');
					if (controlPos == -1)
						controlPath = targetId;
					else
					{
						controlPath = targetId.substring(0, controlPos);
						propertyName = targetId.substring(controlPos + 1);
					}
					controlItem = formItem.findControl(controlPath);
					if (controlItem != null)
					{
						if (controlPos != (-1))
						{
							lastDot = targetId.lastIndexOf('.');
							if (lastDot != controlPos)
							{
								controlName = targetId.substring(0,lastDot);
								propertyName = targetId.substring(lastDot + 1);
								controlItem = formItem.findControl(controlName);
							}
							controlProp = null;
							// Linear search by exact name. controlProp is set back to null after
							// each mismatch, so it stays null when nothing matches.
							for (int i = 0; i < controlItem.properties.size(); i += 1)
							{
								controlProp = controlItem.properties.get(i);
								if (controlProp.name.equals(propertyName))
									break;
								controlProp = null;
							}
							if (controlProp == null)
							{
								errParams = new String[]{formItem.getLabel(), controlItem.name, propertyName};
								AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_UnrecogControlProp"), errParams));
							}
							else if(controlProp.getFlags() != 0)
								AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnsettableTarget"));
							else
								targetType = controlProp.getCategory();
						}
						else
							AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_ControlWithoutProperty"));
					}
					// targetType is still 0 here when the control was not found, had no property
					// part, or its property was missing or unsettable, so those cases add this
					// error as well.
					if (targetType == 0)
						AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnrecogTarget"));
				}
			}
			else if (targetFlowItem instanceof DownloadCommand)
			{
				// The whole item, or a field path the column list resolves, is accepted as type 1,
				// the code apply writes from value.text.
				if (StringUtils.isEmpty(controlName) || ((DownloadCommand) targetFlowItem).columns.resolveFieldPath(controlName, dataTypeHolder))
					targetType = 1;
				else
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_UnrecogTargetField"), new String[] {targetFlowItem.getTypeName(), targetName}));
			}
			else if (targetFlowItem instanceof QuerySource)
			{
				if (StringUtils.isEmpty(controlName) || ((QuerySource ) targetFlowItem).columns.resolveFieldPath(controlName, dataTypeHolder))
					targetType = 1;
				else
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_UnrecogTargetField"), new String[] {targetFlowItem.getTypeName(), targetName}));
			}
			else if (targetFlowItem instanceof InputFieldItem)
			{
				// An input field is assigned as a whole and may not name a field.
				if (StringUtils.isEmpty(controlName))
					targetType = 1;
				else
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_TargetFieldUnallowed"), new String[] {targetFlowItem.getTypeName(), targetName}));
			}
			else if (targetFlowItem instanceof FormItem)
			{
				// A form target must name a property, as in "MainForm.Title".
				if (StringUtils.isEmpty(controlName))
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_FormWithoutProperty"));
				else
				{
					formTarget = true;
					targetFormItem = (FormItem) targetFlowItem;
					targetType = 0;
					// The loop does not stop at a match, so when names repeat the last matching
					// property decides. An unsettable match leaves targetType at 0 and so also
					// adds the unrecognised-property error.
					for (int i = 0; i < targetFormItem.properties.size(); i += 1)
					{
						controlProp = targetFormItem.properties.get(i);
						if (controlProp.name.equals(controlName))
						{
							if (controlProp.getFlags() != 0)
								AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnsettableTarget"));
							else
								targetType = controlProp.getCategory();
						}
					}
					if (targetType == 0)
					{
						AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_UnrecogFormProp"), new String[] {targetFormItem.getLabel(), controlName}));
					}
				}
			}
			else if (targetFlowItem instanceof TableItem)
			{
				if (StringUtils.isEmpty(controlName) || ((TableItem) targetFlowItem).fieldList.resolveFieldPath(controlName, dataTypeHolder))
					targetType = 1;
				else
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_UnrecogTargetField"), new String[] {targetFlowItem.getTypeName(), targetName}));
			}
			else if (targetFlowItem instanceof VariableItem)
			{
				// A variable takes the data type it was declared with, and no field suffix is
				// allowed.
				if (StringUtils.isEmpty(controlName))
					targetType = ((VariableItem) targetFlowItem).dataType;
				else
					AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, StringUtils.format(Messages.get("ValidErr_TargetFieldUnallowed"), new String[] {targetFlowItem.getTypeName(), targetName}));
			}
			else
				AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_UnrecogTarget"));
		}
		if (formula != null)
			formula = formula.trim();
		errPosHolder = new IntHolder();
		errLenHolder = new IntHolder();
		// A nonzero return marks a parse failure; the holders then carry the error's position and
		// length for the report.
		markerPos = FormulaParser.parseCore(appDef, formula, null, formulaHolder, errPosHolder, errLenHolder);
		if (markerPos != 0)
			AppDefinition.appendFormulaError(allErrors, context, location, getActionName(), formName, Messages.get("FormulaSource"), markerPos, formula, errPosHolder.value, errLenHolder.value);
		else
			if (targetType != 0)
				if (formulaHolder.item.getResultType() != Value.UNDEFINED)
					if (targetType != formulaHolder.item.getResultType())
						AppDefinition.appendValidationError(allErrors, context, location, getActionName(), formName, Messages.get("ValidErr_STTypeMismatch"));
		// Checked only when there are no errors, so a parsed formula exists to walk.
		if (!formTarget)
			if (allErrors.length() == 0)
				formTarget = hasVolatileFormula(formulaHolder.item.root);
		return allErrors.toString();
	}

	/**
	 * Walks the formula tree. A field reference with mode 1 or 4 counts as a hit, a function call
	 * checks its parts in order and stops at the first hit, and any other node counts as none. A
	 * call whose parts are a constant and a mode 4 reference gives true.
	 */
	private static boolean hasVolatileFormula(Formula f)
	{
		boolean hasVolatile = false;
		if (f instanceof FieldReferenceOperand)
		{
			int mode = ((FieldReferenceOperand)f).mode;
			if ((mode == 1) || (mode == 4))
				hasVolatile = true;
		}
		else if (f instanceof FunctionCall)
		{
			ArrayList<Formula> parts = ((FunctionCall)f).parts;
			int count = parts.size();
			for (int i = 0; (!hasVolatile) && (i < count); i++)
			{
				hasVolatile = hasVolatileFormula(parts.get(i));
			}
		}
		return hasVolatile;
	}

	/**
	 * Returns false after adding an error line to the session, except for an unknown target item
	 * kind, which returns false with no line. On success clientMsg holds a trace of the target,
	 * the formula and the value assigned.
	 */
	public boolean apply(ClientSession clientSession, AppDefinition appDef, StringHolder clientMsg)
	{
		String targetId;
		int controlDot;
		int sysVarAt;
		FlowItem targetItem;
		ObjectHolder targetIndexHolder;
		StringHolder targetFileName;
		FormItem formItem;
		ItemBase controlItem;
		boolean assignOk;
		int controlPos;
		PageHolder pageHolder;
		Value value;
		String itemName;
		String errMsg;
		String propertyName;
		ControlProperty controlProp;
		ControlProperty prop;
		IntHolder exOffset = new IntHolder();
		IntHolder exLength = new IntHolder();
		VariableItem varItem;
		RecordSet recordSet;
		String textValue;
		SystemVariable sysVar;

		assignOk = true;
		target = target.trim();
		targetId = target;
		// Gives, for example, "Target Id [Qty];Source Formula [1+2];".
		clientMsg.value = StringUtils.format("Target Id [{0}];Source Formula [{1}];", new String[] {targetId, formula});
		controlDot = targetId.indexOf('.');
		// An '@' anywhere in the id selects the system-variable branch.
		sysVarAt = targetId.indexOf('@');
		itemName = targetId;
		if (controlDot > -1)
			itemName = targetId.substring(0,controlDot);
		pageHolder = new PageHolder();
		targetIndexHolder = new ObjectHolder();
		targetFileName = new StringHolder();
		// Parses only when validate has not filled the holder. Errors found here are not reported.
		if (formulaHolder.item == null)
			FormulaParser.parseCore(appDef, formula, null, formulaHolder, exOffset, exLength);
		if (formulaHolder.item.calculate(clientSession, pageHolder) != 0)
		{
			errMsg = StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaSource"));
			clientSession.addErrorLine(errMsg);
			return false;
		}
		else
			value = pageHolder.page;
		// The name parsed is the part before the first dot.
		if (sysVarAt > (-1))
		{
			sysVar = new SystemVariable();
			sysVar.parse(itemName);
			if (sysVar.kind == SystemVariableKind.undefined)
			{
				clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 7) + "[" + itemName + "]");
				return false;
			}
			switch (sysVar.kind)
			{
				case Elapsed:
					// Each settable variable needs a value whose type code equals its flags.
					// Elapsed restarts the settings timer and stores the number as totalTime.
					if (sysVar.flags == value.type)
					{
						clientSession.clientState.settings.reset();
						clientSession.clientState.settings.start();
						clientSession.clientState.totalTime = value.number;
					}
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case LastErrorCode:
					if (sysVar.flags == value.type)
						clientSession.clientState.statusCode = value.number;
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case LastErrorMessage:
					if (sysVar.flags == value.type)
						clientSession.clientState.statusMessage = value.text;
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case UserData1:
					if (sysVar.flags == value.type)
						clientSession.getCurrentUser().setUserField1(value.text);
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case UserData2:
					if (sysVar.flags == value.type)
						clientSession.getCurrentUser().setUserField2(value.text);
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case UserData3:
					if (sysVar.flags == value.type)
						clientSession.getCurrentUser().setUserField3(value.text);
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case UserData4:
					if (sysVar.flags == value.type)
						clientSession.getCurrentUser().setUserField4(value.text);
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case UserData5:
					if (sysVar.flags == value.type)
						clientSession.getCurrentUser().setUserField5(value.text);
					else
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case ScanCount:
					if (sysVar.flags != value.type)
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 20));
						return false;
					}
					break;
				case CommState:
					// A value other than 0 or 1 is logged but still used. The int cast truncates,
					// so 1.5 is reported as invalid yet enables the store, while 2 changes
					// nothing. refresh runs in every case.
					if (value.number != 0 && value.number != 1)
						clientSession.addErrorLine(StringUtils.format(Messages.get(0, "InvalidValueFor"), new String[] {"@_" + sysVar.toString(), String.valueOf(value.number)}));
					switch ((int) value.number)
					{
						case 1:
							clientSession.configStore.setEnabled(true);
							break;
						case 0:
							// Disabling also empties the session's cached lists.
							clientSession.configStore.setEnabled(false);
							clientSession.cachedLists.clear();
							break;
					}
					clientSession.refresh();
					break;
				default :
					clientSession.addErrorLine(StringUtils.formatString(Messages.get(0, "CantSetValueFor"), "@_" + sysVar.toString()));
					return false;
			}
			assignOk = true;
		}
		else
		{
			targetItem = appDef.items.findByHandle(itemName);
			if (targetItem == null)
			{
				// no item by that name: the target is a control property on the form
				if (appDef.form == null)
				{
					clientSession.addErrorLine(Messages.get(0, "ValidErr_UnrecogTarget"));
					return false;
				}
				else
				{
					formItem = appDef.form;
					// The first lookup uses the text before the first dot.
					controlItem = formItem.findControl(itemName);
					if (controlItem == null)
					{
						clientSession.addErrorLine(Messages.get(0, "ValidErr_UnrecogTarget"));
						return false;
					}
					else
					{
						// With more than one dot, such as "Panel.Button.Text", the control is
						// found again by "Panel.Button" and the property becomes "Text". With no
						// dot both positions are -1, and the whole id is used as the property
						// name.
						controlPos = targetId.lastIndexOf('.');
						if (controlPos != controlDot)
						{
							itemName = targetId.substring(0, controlPos);
							controlItem = appDef.form.findControl(itemName);
							controlDot = controlPos;
						}
						propertyName = targetId.substring(controlDot + 1);
						prop = null;
						for (int i = 0;i < controlItem.properties.size(); i += 1)
						{
							controlProp = controlItem.properties.get(i);
							if (controlProp.name.equals(propertyName))
							{
								prop = controlProp;
								break;
							}
						}
						if (prop == null)
						{
							clientSession.addErrorLine(Messages.get(0, "ValidErr_UnrecogTarget"));
							return false;
						}
						else
							switch (prop.getCategory())
							{
								case 1:
									assignOk = clientSession.setPropertyValue(itemName, propertyName, value.text);
									break;
								case 2:
									assignOk = clientSession.setPropertyNumber(itemName, propertyName, value.number);
									break;
								case 3:
									assignOk = clientSession.setDateValue(itemName, propertyName, value.date);
									break;
								default :
									assignOk = true;
									break;
							}
						if (!assignOk)
						{
							clientSession.addErrorLine(StringUtils.format(Messages.get(0, "SettingControlProp"), new String[] {propertyName, itemName}));
							return false;
						}
					}
				}
			}
			else if (targetItem instanceof DownloadCommand || targetItem instanceof QuerySource || targetItem instanceof TableItem)
			{
				// Record-backed targets take text values only.
				if (value.type == 1)
				{
					// Resolves the target id to a record set and puts any field name in
					// targetFileName, which is empty when the whole record is meant.
					recordSet = RecordSet.lookupRecordSet(clientSession, targetId, targetIndexHolder, targetFileName);
					if (recordSet == null)
					{
						clientSession.addErrorLine(Messages.get(0, "ValidErr_UnrecogTarget"));
						return false;
					}
					else if (!recordSet.isOpen())
					{
						clientSession.addErrorLine(StringUtils.formatString(Messages.get(0, "NoCurrentRecordToUpdate"), itemName));
						return false;
					}
					else if (recordSet.currentIndex < 0)
					{
						// Strips the field and its dot from the id. For "Orders.Qty" with field
						// "Qty", 10 - 3 - 1 = 6 characters leave "Orders".
						clientSession.addErrorLine(StringUtils.formatString(Messages.get(0, "NoCurrentRecordToUpdate"), targetId.substring(0, targetId.length() - targetFileName.value.length() - (targetFileName.value.length() > 0 ? 1 : 0))));
						return false;
					}
					textValue = StringUtils.trimTrailingSpaces(value.text);
					if (targetFileName.value.length() > 0)
						assignOk = recordSet.writeField(clientSession, targetFileName.value, textValue);
					else
						assignOk = recordSet.setCurrentData(clientSession, recordSet.currentData.substring(0, 1) + textValue);
				}
				else
				{
					clientSession.addErrorLine(Messages.get(0, "ValidErr_STTypeMismatch"));
					return false;
				}
			}
			else if (targetItem instanceof InputFieldItem)
			{
				if (value.type != 1)
				{
					clientSession.addErrorLine(Messages.get(0, "TypesDontMatch"));
					return false;
				}
				else
				{
					if (controlDot > (-1))
					{
						clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 43));
						return false;
					}
					else
					{
						// Input field values are stored as text in the session properties, under
						// the item name.
						clientSession.clientState.properties.put(itemName, value.text);
						assignOk = true;
					}
				}
			}
			else if (targetItem instanceof VariableItem)
			{
				if (controlDot > (-1))
				{
					clientSession.addErrorLine(FormulaParser.getErrorMessage(clientSession, 43));
					return false;
				}
				else
				{
					varItem = (VariableItem) targetItem;
					// The value's type code must equal the declared type exactly. It is stored as
					// a String, a Double or a date depending on the code.
					if (value.type != varItem.dataType)
					{
						clientSession.addErrorLine(Messages.get(0, "ValidErr_STTypeMismatch"));
						return false;
					}
					switch (value.type)
					{
						case 1:
							clientSession.clientState.properties.put(itemName, value.text);
							break;
						case 2:
							clientSession.clientState.properties.put(itemName, new Double(value.number));
							break;
						case 3:
							clientSession.clientState.properties.put(itemName, (value.date));
							break;
					}
					assignOk = true;
				}
			}
			else if (targetItem instanceof FormItem)
			{
				// The property is looked up on appDef.form and written with an empty control name.
				formItem = appDef.form;
				// With no dot, controlDot is -1 and the whole id is used as the property name.
				propertyName = targetId.substring(controlDot + 1);

				controlProp = null;
				for (int i = 0; i < formItem.properties.size(); i += 1)
				{
					prop = formItem.properties.get(i);
					if (prop.name.equals(propertyName))
					{
						controlProp = prop;
						break;
					}
				}
				if (controlProp == null)
				{
					clientSession.addErrorLine(Messages.get(0, "ValidErr_UnrecogTarget"));
					return false;
				}
				else
					switch (controlProp.getCategory())
					{
						case 1:
							assignOk = clientSession.setPropertyValue("", propertyName, value.text);
							break;
						case 2:
							assignOk = clientSession.setPropertyNumber("", propertyName, value.number);
							break;
						case 3:
							assignOk = clientSession.setDateValue("", propertyName, value.date);
							break;
						default :
							assignOk = true;
							break;
					}
				if (!assignOk)
				{
					clientSession.addErrorLine(StringUtils.formatString(Messages.get(0, "SettingFormProp"), propertyName));
					return false;
				}
			}
			else
				return false;
		}
		// Appends the assigned value to the trace in clientMsg, using its type to pick the field
		// shown.
		switch (value.type)
		{
			case 1:
				clientMsg.value = StringUtils.format("{0} Current Value string [{1}];", new String[] {clientMsg.value, value.text});
				break;
			case 2:
				clientMsg.value = StringUtils.format("{0} Current Value number [{1}];", new String[] {clientMsg.value, String.valueOf(value.number)});
				break;
			case 3:
				clientMsg.value = StringUtils.format("{0} Current Value date [{1}];", new String[] {clientMsg.value, DateUtils.formatDate(value.date, "mm/dd/yyyy")});
				break;
		}
		return assignOk;
	}

	/**
	 * Returns null when evaluation fails, when the control or widget is missing, or when the
	 * property is unknown, not special, or neither a number nor text.
	 */
	public Animator createAnimator(FormScreen screen, ClientSession clientSession)
	{
		Animator animator;
		Value value;
		Presenter widget;
		PageHolder pageHolder;
		ItemBase formItem;
		String itemName;
		int controlDotT;
		ControlProperty controlProp;
		ControlProperty prop;
		String controlName;
		String tempControlDot;

		animator = null;
		target = target.trim();
		controlDotT = target.indexOf('.');
		itemName = null;
		if (controlDotT > -1)
			itemName = target.substring(0, controlDotT);
		pageHolder = new PageHolder();
		// formulaHolder.item is used directly, so the formula must already have been parsed by
		// validate or apply.
		if (formulaHolder.item.calculate(clientSession, pageHolder) != 0)
		{
			clientSession.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaSource")));
			return null;
		}
		else
			value = pageHolder.page;
		// Both the model's control definition and the presenter widget are looked up by the text
		// before the first dot, and both must exist.
		formItem = screen.getModel().findControl(itemName);
		widget = screen.findControl(itemName);
		if (formItem != null )
		{
			if ( widget != null)
			{
				tempControlDot = target.substring(controlDotT + 1);
				prop = null;
				for (int i = 0; i < formItem.properties.size(); i += 1)
				{
					controlProp = formItem.properties.get(i);
					if (controlProp.name.equals(tempControlDot))
					{
						prop = controlProp;
						break;
					}
				}
				if (prop != null)
				{
					// Only properties marked special are animated. A number is passed in its
					// String.valueOf form, so 0.5 becomes "0.5".
					if( prop.getSpecial())
					{
						controlName = target.substring(controlDotT + 1);
						if ( prop.getCategory() == 2) // number
							animator = widget.getAnimatorForProperty(controlName, String.valueOf(value.number));
						else
							if ( prop.getCategory() == 1 ) //string
								animator = widget.getAnimatorForProperty(controlName, value.text);
							else
								animator = null;
					}
				}
			}
		}
		return animator;
	}

	/**
	 * Constant action label passed with every validation error this class reports.
	 */
	private String getActionName()
	{
		return "SingleAssignment";
	}
}
