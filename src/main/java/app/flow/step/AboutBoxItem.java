package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * AboutBox flow item.
 * 
 */
public class AboutBoxItem extends FlowItem
{
	/** Currently selected NEXT connector */	
	protected StringPair nextConnector;

    /**
	 * Creates a new instance of AboutBoxItem class
	 * 
	 * @param name Item name/ID
	 */
	public AboutBoxItem(String name)
	{
		// An about box carries no label.
		super(name, "");
	}
	
	/**
	 * Gets NEXT item name to render into string
	 * 
	 * @return NEXT item name/ID. Returns empty string if next not given
	 */
	private String getNextName()
	{
		return nextConnector == null ? "" : nextConnector.label;
	}
		
	/**
	 * Runs this flow item
	 * 
	 * @param clientSess Client session context
	 * @param appDef Parsed application definition object
	 * 
	 * @return True if flow item ran successfully, false otherwise
	 */
	@Override
	public boolean execute(ClientSession clientSess, AppDefinition appDef)
	{		
		// The next item is assigned after the entry is cleared, so it is set on the entry that
		// remains.
		clientSess.clearPageStrings();
		clientSess.clientState.token = getNextName();
		return true;
	}							

    /**
	 * Renders this item into a string
     * 
     * @param appDef Parsed application definition object.
     * @param context Prefix for formla error messages.
     * @param location Suffix for formla error messages.
	 * 
	 * @return String representation of this item.
	 */
	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine)
	{
		StringBuilder sb = new StringBuilder();

		AppDefinition.validateItemReference(
			appDef, sb, context, location, this.getTypeName(), this.getName(), 
			this.getNextName(), Messages.get("NextItem_Next"), subroutine);

		return sb.toString();
	}
		
    /**
     * Loads a saved flow item into this object
     * 
     * @param clientSess Client session context
     * @param lines Flow item definition lines, including type declaration
     * 
     * @return True if item successfully loaded, false otherwise
     */
    @Override
    public boolean load(ClientSession clientSess, ArrayList<String> lines)
    {
        try
		{
			for (int ix = 0; ix < lines.size(); ix++)
			{
				String line = lines.get(ix);
				int nPos = line.indexOf(':');
			
				// nPos below 1 covers both a missing colon and an empty key. A colon in the last
				// position means an empty value, so "next:" is skipped.
				if (nPos < 1 || nPos == line.length() - 1)
				{
					// The line doesn't have any key or value information
					// or is otherwise corrupt.
					continue;
				}
				
	 			String strKey = line.substring(0, nPos).toLowerCase();
				String strValue = line.substring(nPos + 1);
			
                // Only the "next" key is read. Any other key is ignored.
                if (strKey.equals("next"))
                {
                    nextConnector = parseConnector(
    					strValue, "NextConnector");
                }
            }

			return true;
		}
		catch (Exception e)
		{
			// Any exception while parsing reports its own message plus a loading error naming the
			// item, and the load returns false.
			clientSess.addErrorLine(e.getMessage());
			clientSess.addErrorLine(StringUtils.format(
				Messages.get(
					0,
			    	"LoadingItem2Param"),
				this.getTypeName(),
				this.getLabel()));
			return false;
		}
    }	
		
    /**
	 * Renders data for the detailed view of this item to a string
	 * 
	 * @return String representation of data for the detailed view.
	 */
    @Override
    protected String getDetail()
    {
        return "";
    }
	
    /**
     * Call-back for item validation.
     * 
     * @param clientSess Client session context.
     * @param fields The item's further fields, each "name:value"
     * 
     * @return True if validation passed, false otherwise
     */
    @Override
    public boolean validate(ClientSession clientSess, ArrayList<String> fields)
    {
        return true;
    }	

    /**
     * Returns the type of this item
     * 
     * @return Type name (displayed in print-outs)
     */
    @Override
    public String getTypeName()
    {
        return "AboutBox";
    }
}
