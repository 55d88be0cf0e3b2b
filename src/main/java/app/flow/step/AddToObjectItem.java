/*
 * Evaluates a set of field formulas and writes the results into an object instance held by an
 * ObjectReferenceStep. load reads the target path, the next connector, the metrics flag and a
 * packed list of field-to-formula mappings. render checks the target item and each field's type
 * against the formula's result count. execute finds the same target item, evaluates every formula
 * again and either builds one new list entry or sets each field in place, depending on the node
 * type. Timing goes to the log and to metrics when enabled.
 */
package app.flow.step;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.marker.Messages;
import app.login.ClientSession;
import app.util.Counter;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.Stopwatch;
import app.util.StringUtils;
import app.device.ActionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// 
// A object reference action node adds to an object instance in process.
// 
public class AddToObjectItem extends FlowItem {
    
    // the target object path; its first part names the object reference item
    private String targetName;
    
    // field name, map to formula
    private LinkedHashMap<String, String> fieldFormulas = new LinkedHashMap<String, String>();

    /// <summary>
    /// Generate a qualified dataset name.
    /// </summary>
    private String qualifyName(String instance, String fieldId) {
        
        // Joins instance and field with a dot, for example "order" and "qty" give "order.qty";
        // these are the keys of a new list entry.
        return new StringBuffer(instance).append('.').append(fieldId).toString();
    }
    
    // Connectors
    private StringPair nextConnector;
    
    /// <summary>
    /// Create a add to object instance object.
    /// </summary>
    public AddToObjectItem(String itemId, String itemName) {
    	super(itemId, itemName);
    }

    
    /// <summary>
    /// Load node data from the specified data.
    /// </summary>
    @Override
    public boolean load(ClientSession session, ArrayList<String> data) {
        
        // Declared outside the loop, so an entry that sets only one of the two reuses the other's
        // value from an earlier entry.
        String fieldId = "", formula = "";
        
        for (int ndx = 0; ndx < data.size(); ndx++) {
        	
            String aDatum = data.get(ndx);
            int pos = aDatum.indexOf(':');

            String name, value;

            // A line with no colon becomes a name with an empty value, so a bare keyword can still
            // match a branch below.
            if (pos == -1) {
                name = aDatum;
                value = "";
            } else {
                // A line that starts with a colon has no name and is skipped.
                if (pos == 0) {
                    continue;
                }

                name = aDatum.substring(0, pos).toLowerCase(Locale.US);
                value = aDatum.substring(pos + 1);
            }
            
            if (name.equals("")) {
                targetName = value;
            } else if (name.equals("next")) {
                nextConnector = parseConnector(value, "NextConnector");
            } else if (name.equals("")) {
                // Sets the flag declared outside this class; execute decides on metrics through
                // shouldLogMetric instead.
                metricsEnabled = AppDefinition.parseYesNo(value, true);
            } else if (name.equals("")) {
                try {
                    // The value holds entries split by ';'. Each entry has two '~'-separated
                    // parts, and each part is split at '='. The text after '=' in the first part
                    // is taken as the field id and in the second as the formula.
                    List<String> entries = AppDefinition.splitFields(value, ';');
                    for (String nextEntry : entries) {
                        
                        // parse each mapping
                        List<String> strs = AppDefinition.splitFields(nextEntry, '~');
                        // An entry with fewer than two parts sets neither value, but the check
                        // below can still store a pair carried over from an earlier entry.
                        if (strs.size() > 1) {
                            List<String> keyValues = AppDefinition.splitFields(strs.get(0), '=');
                            if (keyValues.get(0).equals("")) {
                                fieldId = keyValues.get(1);
                            }

                            keyValues = AppDefinition.splitFields(strs.get(1), '=');
                            if (keyValues.get(0).equals("")) {
                                formula = keyValues.get(1);
                            }
                        }
                        if (!(StringUtils.isEmpty(fieldId)) && !(StringUtils.isEmpty(formula))) {
                            // LinkedHashMap keeps fields in load order; a repeated field id
                            // replaces the formula but keeps the field's first position.
                            fieldFormulas.put(fieldId, AppDefinition.unquote(formula));
                        }
                    }
                } catch (Exception ex) {
                    // Any parse failure in the mappings stops loading with false and adds no error
                    // line.
                    return false;
                }
            }
        }
        
        return true;
    }
    
    @Override
    public String getTypeName() {
        
        return "AddToObject";
    }

    /// <summary>
    /// Get the descriptive detail for the node.
    /// </summary>
    @Override
    protected String getDetail() {
        
        // Lists the target and every mapped field id, in load order.
        StringBuilder sb = new StringBuilder();
        sb.append("AddToObject");

        sb.append("Root Object ID :");
        sb.append(targetName);
        
        for (String fieldId : fieldFormulas.keySet()) {
            sb.append("Child Node - Field ID : ")
            .append(fieldId);
        }

        return sb.toString();
    }

    /// <summary>
    /// Get the name of the next item.
    /// </summary>
    protected String getNextName() {
        
        return (nextConnector == null ? "" : nextConnector.label);
    }

    /// <summary>
    /// Render the node with HTML.
    /// </summary>
    /// <param name="app">The application.</param>
    /// <param name="context">The text that starts each error line.</param>
    /// <param name="location">The text that follows it.</param>
    /// <param name="subroutine">The subroutine the node is in.</param>
    @Override
    public String render(AppDefinition app, String context, String location, int subroutine) {
    	
        // Collects every problem into one string: target problems, per-field type mismatches and
        // the next-connector check.
        StringBuilder sb = new StringBuilder();

        Counter countingHolder = new Counter();
        IntHolder errLine = new IntHolder();
        IntHolder errCol = new IntHolder();

        if (StringUtils.isEmpty(targetName)) {
            AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), Messages.getMessage("ValidErr_TargetDataSetNotDefined"));
        } else {
        	// Only the part before the first dot names the item; for "Order.Lines" the item looked
        	// up is "Order".
        	String targetItemName = StringUtils.splitByChar(targetName, '.')[0];
            FlowItem flowItem = app.items.findByHandle(targetItemName);
            if (flowItem == null) {
                AppDefinition.appendValidationError(sb, 
                		context, location, getTypeName(), getName(), 
                		StringUtils.formatString(Messages.getMessage("ValidErr_ItemDoesNotExist"), 
                		targetItemName));
            } else if (flowItem instanceof ObjectReferenceStep) {
            		// The step's reference mapper resolves each field path within targetName and
            		// gives its type.
            		ItemDataMapper objectMapper = ((ObjectReferenceStep)flowItem).reference;
            		String expectedFormulaResultType = null;
            		int expectedFormulaResultCount = 0;
            		
            		for (String fieldId: fieldFormulas.keySet()) {
                		// Type 1 expects a string result with count 1, type 5 a number with count
                		// 2, type 6 a date with count 3. Any other type is reported and its
                		// formula is not parsed.
                		VariableValue nodeValue = objectMapper.findNodeAt(fieldId, targetName);
                		
                		// add String, Number and Date?
                		switch (nodeValue.type) {
						case 1:
							expectedFormulaResultType = Messages.getMessage("TypeString");
							expectedFormulaResultCount = 1;
							break;
							
						case 5:
							expectedFormulaResultType = Messages.getMessage("TypeNumber");
							expectedFormulaResultCount = 2;
							break;
							
						case 6:
							expectedFormulaResultType = Messages.getMessage("TypeDate");
							expectedFormulaResultCount = 3;
							break;

						default:
							AppDefinition.appendValidationError(sb, 
		                            context, location, getTypeName(), getName(), 
		                    StringUtils.formatString("The {0} field is not a simple field.", fieldId));
							expectedFormulaResultCount = 0;
							break;
						}
                		
                		if (expectedFormulaResultCount != 0) {
                    		String formulaSpec = fieldFormulas.get(fieldId);
                    		// parseCounting writes a result count into the shared holder; the same
                    		// holder is reused for each field, and the count just written is
                    		// compared with the expected one.
                    		int error = FormulaParser.parseCounting(app, formulaSpec, 
                    				null, countingHolder, errLine, errCol);
                        		
                    		if (error != 0) {
                    			AppDefinition.appendFormulaError(sb,
                          					context, location, getTypeName(), getName(), Messages.getMessage("FormulaSource"), error, 
                          					formulaSpec, errLine.value, errCol.value);
                    		} else if (countingHolder.count != expectedFormulaResultCount) {
	                            // A formula that parses but yields the wrong kind of result is
	                            // reported with the expected type name.
	                            AppDefinition.appendValidationError(sb, 
	                                    context, location, getTypeName(), getName(), 
	                                    StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), 
	                                    		new String[] { Messages.getMessage("FormulaLine"), expectedFormulaResultType }));
                    		}
                		}                        	                      		
                	}
            } else {
                AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(), Messages.getMessage("ValidErr_UnrecogTarget"));
            }
        }
        
        String itemDescId = Messages.getMessage("NextItem_Next");
        // An empty next name still goes to validateItemReference for the check.
        AppDefinition.validateItemReference(app, sb, context, location, getTypeName(), getName(), getNextName(), itemDescId, subroutine);
       
        return sb.toString();
    }

    /// <summary>
    /// Validate the flow node.
    /// </summary>
    /// <param name="session">The client session.</param>
    /// <param name="fields">The field list.</param>
	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {

		return true;
	}
	
	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		
		// This local flag decides timing and the metrics record for this run, whatever load stored
		// in the field.
		boolean metricsEnabled = this.shouldLogMetric(app);
		Stopwatch sw = new Stopwatch(metricsEnabled);
		try {
            // get the list of fields
            Set<String> fieldIds = fieldFormulas.keySet();
            
            // get object mapper of target
            String targetItemName = StringUtils.splitByChar(targetName, '.')[0];
        	// The cast is not guarded; it relies on render having confirmed the item is an
        	// ObjectReferenceStep. Only the inner try catches errors, so a failure here leaves the
        	// method, though the finally block still runs.
        	ObjectReferenceStep targetObjectFlowItem = (ObjectReferenceStep)app.items.findByHandle(targetItemName);
        	ItemDataMapper objectMapper = targetObjectFlowItem.reference;
        	
        	// evaluate them and assign to mapper
        	int nodeType = objectMapper.getNodeType(targetName);
        	try {
        		// With node type 3, all field values are gathered into one new map and added as a
        		// single list entry. In every other case, each field is written to the existing
        		// instance one by one.
        		if (nodeType == 3) {
        			Map<String, Object> addedListItem = new LinkedHashMap<String, Object>();
        			
        			for (String fieldId : fieldIds) {
        				// Formulas are parsed and evaluated again on each run; a failed
        				// calculation throws, and the catch below returns false.
        				ItemHolder resultFormula = evaluateField(app, session, fieldId);
        				
        				//
        				// match with field or report error
        				//
        				VariableValue nodeValue = objectMapper.findNodeAt(fieldId, targetName);
        				switch (nodeValue.type) {
						case 1:
							// For type 1 the text may not exceed the field's precision, for
							// example 12 characters against precision 10 fails. The method returns
							// before addListEntry, so nothing from this call is added.
							if (nodeValue.precision < resultFormula.item.getText().length()) {
                                String formatStr = Messages.getMessage(0, "DataTooLongForField"); 
                                session.addErrorLine(StringUtils.formatString(formatStr, nodeValue.value));
                                return false;
                            }
							addedListItem.put(qualifyName(targetName, fieldId), resultFormula.item.getText());
							break;
							
						case 5:
							// Types 5 and 6 store the number or date without a length check; other
							// types are left out of the entry.
							addedListItem.put(qualifyName(targetName, fieldId), resultFormula.item.getNumber());
							break;
							
						case 6:
							addedListItem.put(qualifyName(targetName, fieldId), resultFormula.item.getDate());
							break;
							
						default:
							break;
						}
        			}
        			// The entry is added only after every field has been evaluated and checked.
        			objectMapper.addListEntry(session, targetName, addedListItem);
        		} else {
        			for (String fieldId : fieldIds) {
        				ItemHolder resultFormula = evaluateField(app, session, fieldId);
        				
        				//
        				// match with field or report error
        				//
        				VariableValue nodeValue = objectMapper.findNodeAt(fieldId, targetName);
        				if (nodeValue.type == 1) {
        	                // In this branch only type 1 fields are length-checked. Fields set
        	                // before a failing one stay set, because each field is written as soon
        	                // as it is checked.
        	                if (nodeValue.precision < resultFormula.item.getText().length()) {
        	                    String formatStr = Messages.getMessage(0, "DataTooLongForField"); 
        	                    session.addErrorLine(StringUtils.formatString(formatStr, nodeValue.value));
        	                    return false;
        	                }
        	            }
        				
        				// The calculated item goes to the mapper as a whole, so it converts the
        				// value for the field.
        				objectMapper.setFieldValue(session, fieldId, resultFormula.item, targetName);
        			}
        		}
        	} catch (Exception ex) {
                // Failures from evaluation or the mapper are logged, and false is returned without
                // changing the routing token.
                session.addErrorLine(ex.getMessage());
                return false;
            }
            // Routing happens only after every field is written.
            session.clientState.token = getNextName();
            
            return true;
		} finally {
            // Runs on every exit, including false returns and thrown exceptions, so timing is
            // recorded for failed runs too.
            if (metricsEnabled) {
            	long now = sw.elapsedMillis();
            	Log.d("AddToObject", "Exec time is " + now);
            	Metrics.writeAppItemRecord(ActionType.AddToObject, AppDefinition.unquote(getName()), null, null, String.valueOf(now), null);
            }
		}
	}

    /**
     * Looks up the formula text for the field, parses it into a fresh holder and calculates it
     * against the session.
     */
    private ItemHolder evaluateField(AppDefinition app, ClientSession session, String fieldId) throws Exception {
    	String formulaSpec = fieldFormulas.get(fieldId);
    	
        ItemHolder formula = new ItemHolder();
        FormulaParser.parse(app, formulaSpec, null, formula);
        if (formula.item != null) {
            // Calculation runs only when parsing gave an item. A non-zero result logs a formula
            // error line and throws, which the caller's catch turns into a false return.
            if (formula.item.calculate(session) != 0) {
            String formatStr = Messages.getMessage(0, "EvalFormulaErrSpec"); 
            String[] parms = { Messages.getMessage(0, "FormulaLine") };
            session.addErrorLine(StringUtils.format(formatStr, parms));
            throw new Exception();
            }
        }
 
        return formula;    	
    }
}
