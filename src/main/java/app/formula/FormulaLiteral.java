/*
 * Holds a constant operand whose kind comes from the inherited flags: 1 is text, 2 is number, 3 is
 * date. evaluate wraps the matching field in a Value and always returns status 0, giving an empty
 * Value for any other flag; toString renders the constant back as formula text.
 */
package app.formula;

import app.login.ClientSession;
import app.util.NumberFormatter;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;

import java.util.Date;

public class FormulaLiteral extends Formula {
	
	public String text;
	public double number;
	public Date date;
	
	public FormulaLiteral(){
		precedence=0;
	}
	
	@Override
	public int evaluate(ClientSession session, PageHolder page) {
		switch (flags) {
		case 1 : page.page=new Value(text);
			break;
		case 2 : page.page=new Value(number);
			break;
		case 3 : page.page=new Value(date);
			break;
		default : page.page=new Value();
			break;
		}
		return 0;
	}
	
	@Override
	public int evaluateWithFlag(ClientSession session, PageHolder page, boolean b) {
		
		return evaluate(session, page);
	}

	@Override
	public String toString() {
	
		String s=null;
		switch (flags) {
		case 1 :
			char[] chars=text.toCharArray();
			StringBuffer buf=new StringBuffer("\"");
			for(int i=0;i<chars.length;i++){
				char ch=chars[i];
				// Characters accepted by isValidChar become a backslash plus the code formatted
				// with the D5 pattern; quotes and backslashes are backslash-escaped.
				if(StringUtils.isValidChar(ch))
					buf.append("\\"+NumberFormatter.formatInt(ch,"D5"));
				else if(ch=='"')
					buf.append("\\\"");
				else if(ch=='\\')
					buf.append("\\\\");
				else buf.append(ch);
			}
			s= buf.append("\"").toString();
			break;
		case 2 :
			s = String.valueOf(number);
			// Whole numbers print with a trailing ".0", e.g. 12.0 gives "12.0", trimmed here to
			// "12".
			if (s.endsWith(".0"))
				s = s.substring(0, s.length()-2);
			break;
		// A date is written as a StrToDate call over its yyyyMMdd text with the matching format
		// argument.
		case 3 : s = "StrToDate(\""+Services.dateFormatter.formatLocalWith(date, "yyyyMMdd")+"\",\"#yyyyMMdd\")";
			break;
		default : s = super.toString();
		}
		return s;
	}
	
	

}
