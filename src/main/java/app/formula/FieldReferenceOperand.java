package app.formula;

import app.engine.AppDefinition;
import app.flow.step.ColumnSet;
import app.flow.step.DownloadCommand;
import app.flow.step.FlowItem;
import app.flow.step.FormItem;
import app.flow.step.InputFieldItem;
import app.flow.step.ItemBase;
import app.flow.step.ItemDataMapper;
import app.flow.step.VariableItem;
import app.flow.step.ObjectReferenceStep;
import app.flow.step.QuerySource;
import app.flow.step.RecordSet;
import app.flow.step.TableItem;
import app.flow.step.VariableValue;
import app.form.controls.ControlProperty;
import app.form.controls.FormTab;
import app.login.ClientSession;
import app.comm.status.ProtocolUtil;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.ui.chart.ReportCursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FieldReferenceOperand extends Formula {
	public int mode = 0;
	public static final int NORMAL_ITEM=0;
	public static final int CC_FIELD=1;
	public static final int DOWNLOAD = 2;
	public static final int INPUT_FIELD = 3;
	public static final int CC_FORM = 4;
	public static final int SELECT = 5;
	public static final int TABLEITEM = 6;
	public static final int VARIABLE = 7;
	public static final int TABLESIZE_ITEM = 8;
	public static final int DATA_MAPPER = 9;
	
	public boolean cached = false;
	public String itemName;
	FlowItem item;
	ItemBase owner;
	//field path below the item; in TABLESIZE_ITEM and DATA_MAPPER modes the full data mapper path
	public String fieldName;
	public List<FormulaParser> indexes;
	
	public FieldReferenceOperand(){
		precedence=0;
		mode=NORMAL_ITEM;
		itemName="";
		item=null;
		owner=null;
		fieldName="";
		indexes=null;
	}
	
	public int bind(AppDefinition app, String name, String fileName) {
		if (mode !=NORMAL_ITEM) return 0;
		int idx=name.indexOf('.');
		String itemName1;
		if (idx ==-1) itemName1=name;
		else itemName1=name.substring(0,idx);
		if (idx==name.length()-1) return 3;
		item =app.items.findByHandle(itemName1);
		if (item==null) {
			FlowItem item1=null;
			for(int i=0; i<app.items.size(); i++) {
				FlowItem cmd = app.items.elementAt(i);
				if(cmd instanceof TableItem) {
					TableItem tableItem = (TableItem) cmd;
					if(tableItem != null) {
						if (tableItem.getLabel().equals(itemName1)) {
							item=tableItem;
							break;
						}
					}
				}
			}

			for (int i=0;i<app.items.size();i++) {
				FlowItem item2=app.items.elementAt(i);
				if (item2 instanceof FormItem) {
					item1=item2;
					break;
				}
			}
	
			if (item1 !=null && this.item==null) {
				FormItem formItem=(FormItem)item1;
				idx=name.lastIndexOf('.');
				if (idx==-1) itemName1=name;
				else itemName1=name.substring(0,idx);
				ItemBase ctl=formItem.findControl(itemName1);
				if (ctl!=null) {
					if (idx==-1) return 12;//control without subfield
					for (int i=0;i<ctl.properties.size();i++) {
						ControlProperty prop=ctl.properties.get(i);
						if (prop.name.equals(name.substring(idx+1))) {
							if (prop.getFlags()==2) return 14;//pseudo field
							this.item=item1;
							this.owner=ctl;
							this.itemName=itemName1;
							this.fieldName=prop.name;
							this.mode=CC_FIELD;
							flags=prop.getCategory();
							return 0;
						}
					}					
					return 13;
				}
			}
			if (this.item==null) {
				Services.fileOptions.logError(1, "FormulaPartItem : Still Unable to find item: " + name, null);
				return 3;	
			}
		}
		
		if (this.item instanceof ObjectReferenceStep) {
			return bindTable(app,name,itemName1,((ObjectReferenceStep)this.item).reference);
		}
		this.itemName=itemName1;

		ColumnSet columnSet=null;
		//define here field mode types
		if (this.item instanceof DownloadCommand) {
			this.precedence=5;
			this.mode=DOWNLOAD;
			this.flags=1;
			columnSet = ((DownloadCommand) this.item).columns;
		}
		
		if(this.item instanceof QuerySource) {
			QuerySource qs=(QuerySource)this.item;
			if (qs.useMapper) {//data mapper bind
				return bindTable(app,name,itemName1,qs.dataMapper);	
			}
			this.precedence = 5;
			this.mode = SELECT;
			this.flags = 1;
			columnSet = qs.columns;
		}
		
		if (this.item instanceof InputFieldItem) {
			this.precedence=4;
			this.mode=INPUT_FIELD;
			this.flags=1;
		}
		if (this.item instanceof FormItem) {
			if (idx==-1) return 15;//control without subfield
			FormItem formItem=(FormItem)this.item;
			for (int i=0;i<formItem.properties.size();i++) {
				ControlProperty prop=formItem.properties.get(i);
				if (prop.name.equals(name.substring(idx+1))) {
					if (prop.getFlags()==2) return 17;//pseudo field
					this.fieldName=prop.name;
					this.mode=CC_FORM;
					flags = prop.getCategory();
					return 0;
				}
			}					
			return 16;
		}
		if(this.item instanceof TableItem) {
			this.precedence=5;
			this.mode=TABLEITEM;
			this.flags=1;
			columnSet = ((TableItem)this.item).fieldList;
		} else if (this.item instanceof VariableItem) {
			this.precedence=4;
			this.mode=VARIABLE;
			this.flags=((VariableItem)this.item).dataType;
		}
		
		if (idx>-1) {
			if ((this.item instanceof InputFieldItem) || (this.item instanceof VariableItem))
				return 43;
			StateHolder state=new StateHolder();
			StringHolder subField=new StringHolder(fieldName);
			if (!columnSet.resolveFieldPathName(name.substring(idx+1),state,subField)) return 3;
			fieldName=subField.value;
			if (!StringUtils.isEmpty(fieldName)) this.precedence=4;
		}
		return 0;
	}

	@Override
	public String toString() {

		String s = itemName;
		if (!StringUtils.isEmpty(fieldName)) {
			s += "."+fieldName;
		}
		return s;
	}

	@Override
	public int evaluateWithFlag(ClientSession session, PageHolder page, boolean b) {
		
		if(b && mode == DATA_MAPPER)
		{
			ReportCursor c=session.reportCursors.get(itemName);
			if (c!=null){
				page.page = new Value((String)c.getValue(fieldName));
			}
			return 0;
		}
		else return evaluate(session, page);
	}
	
	@Override
	public int evaluate(ClientSession session, PageHolder page) {
		int status = 0;
		page.page=new Value();
		switch (mode) {
		case CC_FIELD			:
			String name;
			if (owner instanceof FormTab)
				name=owner.label+"."+owner.name;
			else name=owner.name;
			switch (this.flags) {
			case 1 : page.page=new Value(session.getStringValue(name,fieldName));
				break;
			case 2 : page.page=new Value(session.getNumberValue(name,fieldName));
				break;
			case 3 : page.page=new Value(session.getDateValue(name,fieldName));
				break;
			}			
			break;
		case DOWNLOAD			: 
		case SELECT				:
		case TABLEITEM			:
			RecordSet rs;
			if (mode == TABLEITEM) //Table
				rs=session.recordSets.get(this.itemName);
			else //Download || Select
				rs=(RecordSet)session.clientState.properties.get(this.itemName);
			if (fieldName.length()>0) {
				StringHolder value=new StringHolder();
				rs.readField(session,fieldName,value);
				page.page=new Value(value.value);
			} else {
				page.page=new Value(rs.currentIndex);
			}
			break;
		case INPUT_FIELD		:
			String s=session.clientState.properties.get(this.itemName).toString();
			page.page=new Value(s);
			break;
		case CC_FORM			: 
			switch (this.flags) {
			case 1 : page.page=new Value(session.getStringValue(null,fieldName));
				break;
			case 2 : page.page=new Value(session.getNumberValue(null,fieldName));
				break;
			case 3 : page.page=new Value(session.getDateValue(null,fieldName));
				break;
			}	
			break;
		case VARIABLE			: 
			switch (this.flags) {
			case 1 : page.page=new Value((String)session.clientState.properties.get(itemName));
				break;
			case 2 : 
				Object number = session.clientState.properties.get(itemName);
				if(number instanceof Long){
					page.page=new Value(((Long)number).doubleValue());
				}
				else if(number instanceof Integer){
					page.page=new Value(((Integer)number).doubleValue());
				}
				else{
					double d=((Double)session.clientState.properties.get(itemName)).doubleValue();
					page.page=new Value(d);
				}
				break;
			case 3 : page.page=new Value((Date)session.clientState.properties.get(itemName));
				break;
			default : page.page=new Value();
			status = 3;
			break;
			}			
			break;
		case TABLESIZE_ITEM :
			String tableField = fieldName.substring(fieldName.lastIndexOf(".")+1);
			String field = fieldName.substring(0,fieldName.lastIndexOf("."));
			try{
				double tableSize = Double.valueOf(countRows(session, tableField, field)).doubleValue();
				page.page=new Value(tableSize);
			}catch(Exception e){
				page.page=new Value();
				return 3;
			}
			break;
		case DATA_MAPPER :
			try{
				String subField = fieldName.substring(fieldName.lastIndexOf(".")+1);
				String step = fieldName.substring(0,fieldName.lastIndexOf("."));

				switch (this.flags) {
					case 1 : 	{
						page.page=new Value((String)lookupValue(session, subField, step, null));
						break;
					}
					case 5 : 	{
						page.page=new Value(((Double)lookupValue(session, subField, step, null)).doubleValue());
						break;
					}
					case 6 : 	{
						page.page=new Value((Date)lookupValue(session, subField, step, null));
						break;
					}
					case 3 : {
						Object tableObj=lookupValue(session, subField, step, null);
						if (tableObj!=null&&tableObj instanceof ArrayList) {
							String result=buildTableInput(session, fieldName, (ArrayList)tableObj);
							page.page=new Value(result);
						}
						break;
					}
					case 2 : {
						String result=buildStructInput(session, fieldName, null);
						page.page=new Value(result);
						break;
					}
				}

			}catch (Exception e){
				page.page=new Value();
				return 3;
			}
			break;
		default					: page.page=new Value();
			return 3;
		}
		return status;
	}
	
	// binding for data mapper node.
	private int bindTable(AppDefinition app,String name,String itemName1,ItemDataMapper mapper){
		int idx=name.lastIndexOf('.');
		String subField=name.substring(idx+1);
		String step=name.substring(0,name.lastIndexOf('.'));
		if (name.indexOf('[')!=-1) {
			indexes=new ArrayList<FormulaParser>();
			String tempName=name;
			while (tempName.indexOf('[')!=-1) {
				ItemHolder holder=new ItemHolder();
				FormulaParser.parse(app, tempName.substring(tempName.indexOf('[')+1,tempName.indexOf(']')),null,holder);
				FormulaParser p=holder.item;
				if (p==null) return 3;
				indexes.add(p);
				tempName=tempName.substring(tempName.indexOf(']')+1);
			}
		}
		
		if (subField.indexOf(':')!=-1) {
			//get count of table rows;
			VariableValue finalNode=mapper.findNodeAt(subField.substring(0,subField.indexOf(':')),step);
			if (finalNode!=null&&finalNode.type==3) {
				fieldName=name;
				itemName=itemName1;
				mode=TABLESIZE_ITEM;
				flags=2;
				return 0;
			}
		}else{
			VariableValue finalNode=mapper.findNodeAt(subField,step);//get variable type
			if(finalNode== null) 
				return 3;
			else{
				fieldName=name;
				itemName=itemName1;
				flags=finalNode.type;
				mode=DATA_MAPPER;
				return 0;
			}
		}
		return 3;
	}
	
	private int countRows(ClientSession session, String tableField,String stepName) throws Exception{
		
		Object obj=lookupValue(session, tableField.substring(0,tableField.indexOf(":")), stepName, null);
		if (!(obj instanceof ArrayList))
			 throw new Exception("Not a table field");
		return ((ArrayList)obj).size();
	}

	private Object lookupValue(ClientSession session,String subField,String step, Map<String,Object> parent) throws Exception {
		String expandStep=expandIndexes(session,step);
		String[] subSteps=StringUtils.splitByChar(expandStep,'.');
		
		StringBuffer buf=new StringBuffer();

		Map<String,Object> dataObject=null;
		if (parent==null) dataObject=(Map<String,Object>)session.clientState.properties.get(subSteps[0]);
		else dataObject=parent;
		
		for (int i=0;i<subSteps.length;i++){
			int idx=subSteps[i].indexOf('[');
			if(idx!=-1){//item value is a table
				buf.append(subSteps[i].substring(0,idx));
				int row=Integer.parseInt(subSteps[i].substring(idx+1,subSteps[i].indexOf(']')));
				Object obj=dataObject.get(buf.toString());
				if(obj instanceof ArrayList){
					ArrayList<Object> table=(ArrayList<Object>)obj;
					if(table.size()>0)
						dataObject=(Map<String,Object>)table.get(row);
					else {
						dataObject=null;
						break;
					}
				}
				else
					break;//not a table
			}else{
				buf.append(subSteps[i]);
				Object obj=dataObject.get(buf.toString());
				if(obj instanceof ArrayList){
					ArrayList<Object> table=(ArrayList<Object>)obj;
					if(table.size()>0)
						dataObject=(Map<String,Object>)table.get(table.size()-1);
					else {
						dataObject=null;
						break;
					}
				}
			}
			buf.append('.');
		}
		if(dataObject!=null)
			buf.append(subField);
		else return null;
		return dataObject.get(buf.toString());
	}

	// replaces each [expression] in the path by the evaluated row number
	private String expandIndexes(ClientSession session, String step) throws Exception {
		if(step.indexOf('[')==-1 || indexes.size()==0) return step;
		StringBuffer result=new StringBuffer(step);
		int start=result.indexOf("[");
		int i=0;
		while(start !=-1){
			FormulaParser fpOper = indexes.get(i);  
			int err = fpOper.calculate(session);
			if (err != 0){
				throw new Exception(StringUtils.formatString(Messages.getString(0, "EvalFormulaErrSpec"), fpOper.toString()));
			}
			
			if ((fpOper.getNumber() % 1) != 0){
				throw new Exception(StringUtils.formatString(Messages.getString(0, "EvalFormulaErrSpec"), fpOper.toString()));
			}
			
			result.replace(start + 1, result.indexOf("]", start), String.valueOf((int)fpOper.getNumber()));
			start=result.indexOf("[",start+1);
			i++;
		}
		return result.toString();
	}
	
	private ItemDataMapper dataMapper() {
		if (this.item instanceof ObjectReferenceStep) return ((ObjectReferenceStep)this.item).reference;
		return ((QuerySource)this.item).dataMapper;
	}
	
	private String buildTableInput(ClientSession session,String fullName,ArrayList<Map<String,Object>> tableList){
		StringBuffer fieldValue=new StringBuffer();
		fieldValue.append('\u0002');
		try {
			ArrayList<VariableValue> childs=dataMapper().findNode(fullName).format.fields;
			if(tableList!=null){
				int rowSize=tableList.size();
				for(Map<String,Object> row:tableList){
					int colSize=childs.size();
					for(VariableValue item:childs){
						StringBuffer colName=new StringBuffer(fullName);
						colName.append('.').append(item.value);
						if(item.type==1||item.type==5||item.type==6){
							Object cell=row.get(colName.toString());
							fieldValue.append(cell!=null?String.valueOf(cell):"");
						}
						else if(item.type==2){
							fieldValue.append(buildStructInput(session,colName.toString(),row));
						} else{
							Object objTable = row.get(colName.toString());
							fieldValue.append(buildTableInput(session,colName.toString(),(ArrayList<Map<String,Object>>)objTable));	
						}
						colSize--;
						if(colSize!=0)
							fieldValue.append(ProtocolUtil.getDelimiter());
					}
						
					rowSize--;
					if(rowSize!=0)
						fieldValue.append('\u0001');
					else break;
				}
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, FieldReferenceOperand.class.getName()+" :getDataObjectTableForFunctionInput",e);
			throw new RuntimeException(e);
		}
		fieldValue.append('\u0003');
		return fieldValue.toString();
	}
	
	private String buildStructInput(ClientSession session,String fullName,Map<String,Object> row){
		StringBuffer fieldValue=new StringBuffer();
		fieldValue.append('\u0002');
		if(row==null){//struct is root
			String[] names=StringUtils.splitByChar(fullName,'.');
			row=(Map<String,Object>)session.clientState.properties.get(names[0]);
		}
		try {
			ArrayList<VariableValue> childs=dataMapper().findNode(fullName).format.fields;
			int colSize=childs.size();
			for(VariableValue item:childs){
				StringBuffer colName=new StringBuffer(fullName);
				colName.append('.').append(item.value);
				if(item.type==1||item.type==5||item.type==6){
					Object val=row.get(colName.toString());
					if(val==null) val="";
					fieldValue.append(val);
				}else if(item.type==2){
					fieldValue.append(buildStructInput(session,colName.toString(),row));
				} else{
					Object objTable = lookupValue(session,item.value,fullName,row);
					fieldValue.append(buildTableInput(session,colName.toString(),(ArrayList<Map<String,Object>>)objTable));
				}
				colSize--;
				if(colSize!=0)
					fieldValue.append(ProtocolUtil.getDelimiter());
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, FieldReferenceOperand.class.getName()+" :getDataObjectStructForFunctionInput",e);
			throw new RuntimeException(e);
		}
		fieldValue.append('\u0003');
		return fieldValue.toString();
	}

}
