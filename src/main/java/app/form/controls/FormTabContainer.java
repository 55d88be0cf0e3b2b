/*
 * Holds a set of tab pages and validates them as a group. checkFormulas runs each child's own
 * check, then counts child names and reports every name that repeats. countName walks into each
 * tab's children so their names join the caller's tally. loadProperties resets the tab list, reads
 * only the active tab index itself and hands everything else to setProperty.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.NumberFormatter;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FormTabContainer  extends CompositeControl  {

    /**
     * Index read from the ati line; it is 0 by default and whenever that value does not parse.
     */
    public int activeTabIndex = 0;
    public ArrayList<FormTab> tabs;

    public FormTabContainer() {
        this.properties.add(new ControlProperty("TabIndex", 2, 0));
        this.properties.add(new ControlProperty("ActiveTabIndex", 2, 0));
        this.properties.add(new ControlProperty("ActiveTabName", 1, 0));
        this.properties.add(new ControlProperty("TabCount", 2, 1));
        this.properties.add(new ControlProperty("Tabs", 8, 2));
        this.tabs = new ArrayList();
        this.flags.add(new ControlEvent("TabChanged"));
        this.flags.add(new ControlEvent("GotFocus"));
        this.flags.add(new ControlEvent("LostFocus"));
    }

    @Override
    public String checkFormulas(AppDefinition appDefinition, String errorPrefix)
    {
        StringBuilder errorBuilder = new StringBuilder();
        HashMap<String, Integer> nameCount = new HashMap();
        for (int i = 0; i < this.children.size(); i++)
        {
            ItemBase current = this.children.get(i);
            // Child results are concatenated exactly as returned, with no separator added between
            // them.
            errorBuilder.append(current.checkFormulas(appDefinition, errorPrefix));
            // Names are tallied while checking; for children named tab1, tab2 and tab1, the map
            // ends as tab1=2 and tab2=1.
            if (nameCount.containsKey(current.name))
            {
                int c = nameCount.get(current.name).intValue();
                nameCount.put(current.name, Integer.valueOf(c + 1));
            }
            else
            {
                nameCount.put(current.name, Integer.valueOf(1));
            }
        }
        // report every child id that occurs more than once
        for (Map.Entry<String, Integer> item : nameCount.entrySet()) {
            // Only counts above 1 raise an error, with the name and its count as the message
            // arguments. HashMap iteration decides the order of these errors, and each is
            // attributed to appDefinition.getKey(), where other calls pass this.name.
            if (item.getValue().intValue() > 1)
            {
                String[] p =
                        { item.getKey(),
                                String.valueOf(item.getValue().intValue()) };
                AppDefinition.appendValidationError(errorBuilder,
                        errorPrefix, "", getKind(),
                        appDefinition.getKey(), StringUtils.format(
                                Messages.getMessage("ValidErr_TabIDDuplicated"), p));
            }
        }
        String parentCheck = super.checkFormulas(appDefinition, errorPrefix);
        if (!StringUtils.isEmpty(parentCheck))
        {
            if (errorBuilder.length() > 0)
            {
                errorBuilder.append('\n');
            }
            errorBuilder.append(parentCheck);
        }
        return errorBuilder.toString();
    }

    public int getActiveTabIndex()
    {
        return this.activeTabIndex;
    }

    @Override
    public void countName(HashMap<String, Integer> nameCount)
    {
        // The parent counts this container's own name. Each tab contributes only its children
        // here, not its own name.
        super.countName(nameCount);
        for (int i = 0; i < this.tabs.size(); i++)
        {
            CompositeControl tab = this.tabs.get(i);
            for (int j = 0; j < tab.children.size(); j++)
            {
                tab.children.get(j).countName(nameCount);
            }
        }
    }

    @Override
    public boolean applyColors(ClientSession session)
    {
        return super.applyColors(session);
    }

    public void loadProperties(ArrayList<String> lines)
    {
        // Clearing first means a reload never keeps tabs from an earlier load; this method adds
        // none back.
        this.tabs.clear();
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            int equalsIndex = line.indexOf(':');
            String propertyValue;
            if (equalsIndex == -1)
            {
                propertyValue = "";
            }
            else
            {
                if (equalsIndex == 0) {
                    continue;
                }
                propertyValue = line.substring(equalsIndex + 1);

                line = line.substring(0, equalsIndex);
            }
            if (line.equals("ati"))
            {
                // parseIntOr is given 0 as the fallback, so "ati:2" yields 2 and a non-numeric
                // value yields 0.
                this.activeTabIndex = NumberFormatter.parseIntOr(
                        propertyValue, 0);
            }
            else
            {
                setProperty(line, propertyValue);
            }
        }
    }

    @Override
    public String getKind()
    {
        return "FCTabContainer";
    }
}
