/*
 * Turns text containing bracketed placeholders such as [var:count] or [eval:2*3] into plain
 * strings, and writes values back through assign for unbracketed targets such as "var:count".
 * resolveWithParams first lets the root view's manager resolve the text, then strips newlines,
 * pulls out innermost bracket pairs with extractBrackets, and routes each tag by its prefix to a
 * lookup or evaluator. Each result is substituted into the text and into the tags still waiting,
 * so outer tags see their inner values. Shared state is the values map of container variables, the
 * escapeValues flag that doubles single quotes, and the owning rootContainer. Only the values map
 * survives parcelling.
 */
package com.obsavio.android.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.parse.ParseInstallation;
import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.action.SoundAction;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.Pager;
import com.obsavio.android.container.RootView;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.JsonDataSourceResultMap;
import com.obsavio.android.datasources.XmlRow;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.template.TextTemplate;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.PathResolver;
import com.obsavio.android.cache.HttpRuntimeException;
import app.formula.FormulaParser;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.Services;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A store for those properties which are only accessible to individual containers
 * and resolve dynamic values into strings.
 */
public class PropertyManager
    implements Parcelable
{
    /**
     * Rebuilds a manager through the protected Parcel constructor, which reads back the Bundle
     * that writeToParcel wrote.
     */
    public static final Parcelable.Creator<PropertyManager> CREATOR = new Parcelable.Creator<PropertyManager>()
    {
        @Override
        public PropertyManager createFromParcel(Parcel in)
        {
            return new PropertyManager(in);
        }

        @Override
        public PropertyManager[] newArray(int size)
        {
            return new PropertyManager[size];
        }
    };

    /**
     * Names accepted after "system:" in a placeholder; the text must equal a constant's label
     * exactly, so PARSEINSTALLID is requested as "parseid".
     */
    private enum SystemProperty
    {
        DIRECTORY_TEMP("directory.temp"), DIRECTORY_DOCUMENT("directory.document"), OS("os"), UUID("uuid"),
        PLATFORM("platform"), ORIENTATION("orientation"), NETWORK("network"), LANDSCAPEHEIGHT("landscapeheight"),
        LANDSCAPEWIDTH("landscapewidth"), PORTRAITHEIGHT("portraitheight"), PORTRAITWIDTH("portraitwidth"),
        PUSHTOKEN("pushtoken"), OPENER_URL("openerurl"), PASTEBOARD("pasteboard"), PAYLOAD("payload"),
        ENGINEVERSION("engineversion"), VISIBLEHEIGHT("visibleheight"), MUTED("muted"), PARSEINSTALLID("parseid");

        private String label;

        SystemProperty(String label)
        {
            this.label = label;
        }

        /**
         * Linear scan with a case-sensitive equals, so "OS" does not match "os"; an unknown name
         * throws IllegalArgumentException, which evaluateSystemProperty catches and turns into "".
         */
        private static SystemProperty fromName(String name)
        {
            for (SystemProperty property : SystemProperty.values())
            {
                if (property.label.equals(name))
                {
                    return property;
                }
            }
            throw new IllegalArgumentException("There is no system variable with that name.");
        }
    }

    /**
     * Tag prefixes are trimmed and compared with equalsIgnoreCase, so "[VAR:x]" and "[var:x]"
     * route the same way.
     */
    private static String appPrefix = "app";
    private static String preferencesPrefix = "preferences";
    private static String prefPrefix = "pref";
    private static String varPrefix = "var";
    private static String dsPrefix = "ds";
    private static String paramPrefix = "param";
    private static String objectPrefix = "object";
    private static String systemPrefix = "system";
    private static String datasourcePrefix = "datasource";
    private static String evalPrefix = "eval";
    private static String filePrefix = "file";
    private static String jsPrefix = "js";
    private static String templatePrefix = "template";
    private static String httpHeaderPrefix = "httpheader";

    // Placeholders for expressions, such as:  [var:test1]  OR  [eval:'Text']
    private static ExpressionEvaluator mathEvaluator = new ExpressionEvaluator();
    /**
     * Group 1 is the prefix and group 2 the greedy remainder up to the last "]"; for the tag
     * "[eval:4+1]" this gives "eval" and "4+1". Tags with any other prefix never match and are
     * left in the text as written.
     */
    private static String bracketRegex = "\\[(app|preferences|var|param|ds|object|system|datasource|eval|js|pref|template|httpheader|file|math|formula):(.*)\\]";
    /**
     * Used by assign on targets given without brackets, such as "pref:theme"; find() lets the
     * match start anywhere in the string. "file" and "math" are not in this list, so assign never
     * routes to them.
     */
    private static String prefixedValueRegex = "(app|preferences|var|param|ds|object|system|datasource|eval|js|pref|template|httpheader|formula):(.*)";
    /**
     * Carriage returns and line feeds are removed from the text and from each tag before matching,
     * because "." in the tag pattern does not cross line breaks.
     */
    private static String newlineRegex = "(\\r|\\n)";

    /**
     * Variables owned by this manager; var: lookups read them through the root view's manager,
     * setContainerProperty writes them, and they are the only state written to a Parcel.
     */
    private Map<String, String> values;
    private Pattern placeholderPattern;
    private Pattern newlinePattern;
    /**
     * When true, every looked-up value has each single quote doubled; resolveEscaped turns it on
     * only for the length of one call.
     */
    private boolean escapeValues;

    /**
     * The root view this manager serves; it is the fallback root when no container is given and is
     * the base for js, object, file, httpheader and datasource lookups. It stays null with the
     * no-argument constructor.
     */
    private RootView rootContainer;

    public PropertyManager()
    {
        placeholderPattern = Pattern.compile(prefixedValueRegex);
        // Tags handed to the matcher still carry their brackets, so the bracket form is the
        // pattern kept in placeholderPattern.
        placeholderPattern = Pattern.compile(bracketRegex);
        newlinePattern = Pattern.compile(newlineRegex);
        escapeValues = false;
        values = new HashMap<String, String>();
    }

    public PropertyManager(RootView rootContainer)
    {
        this();
        this.rootContainer = rootContainer;
    }

    /**
     * Passes null params, so any [param:...] or [ds:...] tag resolves to "".
     */
    public String resolve(String aText, Container container)
    {
        // Evaluates any dynamic value to create a string.  For example:
        // "Hello. You have [var:numMessages] new messages." can be resolved as:
        // "Hello. You have 50 new messages."  Arguments:
        //   aText - A string value which needs to reflect dynamic values
        //   container - The container we are resolving on behalf of
        return resolveWithParams(aText, container, null /* params */);
    }

    /**
     * In case of string fields we need escaping all ' by double ' in order
     * to store them in SQL.
     */
    public String resolveEscaped(String aText, Container container)
    {
        // The finally block clears the flag even when resolution throws, for example the
        // HttpRuntimeException raised by evaluateJs; it resets to false rather than to an earlier
        // value.
        escapeValues = true;
        try
        {
            return resolveWithParams(aText, container, null);
        }
        finally
        {
            escapeValues = false;
        }
    }

    /**
     * Returns the text with every recognised placeholder replaced; tags whose lookup yields null
     * become "" and are logged, and tags with an unknown prefix are left untouched.
     */
    public String resolveWithParams(String text, Container container, Map<String, String> params)
    {
        // Returns the results of all expressions in the given string.

        // Bypass null objects and strings with no place holders:
        if (text == null)
        {
            // Null input resolves to an empty string rather than null, so callers can concatenate
            // the result directly.
            return "";
        }
        // Text without any "[" cannot hold a placeholder and is returned as the same string,
        // skipping the delegation below.
        if (text.indexOf('[') == -1)
        {
            return text;
        }

        // Let the root view's property manager resolve the text first, if it is a different one.
        if (container != null && container.getRootView() != null)
        {
            // When the container's root view has its own manager, that manager resolves first, so
            // its variables take part; this manager then works on the already substituted output.
            PropertyManager containerPropMan = container.getRootView().getPropertyManager();
            if (containerPropMan != null && !containerPropMan.equals(this))
            {
                // The root manager's flag is set to this call's flag and restored in finally, so
                // escaping requested here carries into the delegated pass without changing that
                // manager's state afterwards.
                boolean previousEscape = containerPropMan.escapeValues;
                containerPropMan.escapeValues = escapeValues;
                try
                {
                    text = containerPropMan.resolveWithParams(text, container, params);
                }
                finally
                {
                    containerPropMan.escapeValues = previousEscape;
                }
            }
        }

        // remove any newlines:
        text = newlinePattern.matcher(text).replaceAll("");

        // Loop through each of the occurrences of the regex:
        List<String> tags = new ArrayList<String>();
        // Tags come back innermost first. For "[eval:[var:n]+1]" the brackets sit at 0, 6, 12 and
        // 15; the first pass pairs 6 with 12 to give "[var:n]", the next pairs 0 with 15 to give
        // the whole string.
        extractBrackets(text, tags);

        // If there are no tags, we're so very bored.
        if (tags.size() == 0)
            return text;

        // Order matters: with the example above, resolving "[var:n]" to "4" rewrites the second
        // tag to "[eval:4+1]" before it is evaluated, giving "5".
        for (int i = 0; i < tags.size(); i++)
        {
            // Remove any newlines:
            String tag = newlinePattern.matcher(tags.get(i)).replaceAll("");

            // Split into two parts, before and after the colon:
            Matcher matcher = placeholderPattern.matcher(tag);
            String tagPrefix = null;
            String tagSuffix = null;
            // Read from the list as updated by earlier iterations, so subTag matches the text
            // exactly as it now stands.
            String subTag = tags.get(i);
            if (matcher.find())
            {
                tagPrefix = matcher.group(1);
                tagSuffix = matcher.group(2);
            }

            // A tag whose prefix is not in the pattern stays in the output unchanged.
            if (tagPrefix == null || tagSuffix == null)
            {
                continue;
            }
            // Whitespace around both parts is dropped, so "[var: n ]" looks up "n".
            tagPrefix = tagPrefix.trim();
            tagSuffix = tagSuffix.trim();

            String value;

            if (tagPrefix.equalsIgnoreCase(preferencesPrefix) || tagPrefix.equalsIgnoreCase(prefPrefix))
            {
                // Both "preferences" and "pref" read the app preference stored under the root
                // view's app token.
                value = resolveOrEmpty(tagSuffix, container);
            }
            else if (tagPrefix.equalsIgnoreCase(varPrefix))
            {
                // Reads the root view's variables, then those of the root view one level above it.
                value = lookupProperty(tagSuffix, container);
            }
            else if ((tagPrefix.equalsIgnoreCase(paramPrefix) || tagPrefix.equalsIgnoreCase(dsPrefix)) && params != null
                && (params.size() > 0 || params instanceof XmlRow || params instanceof JsonDataSourceResultMap))
            {
                // Only taken when a params map is supplied and it is non-empty or one of the two
                // row types; otherwise no later branch matches these prefixes and the value
                // becomes "".
                value = lookupMap(tagSuffix, params);
            }
            else if (tagPrefix.equalsIgnoreCase(objectPrefix))
            {
                value = evaluateObjectProperty(tagSuffix, container);
            }
            else if (tagPrefix.equalsIgnoreCase(systemPrefix))
            {
                // Device, app and session values selected through SystemProperty; unknown names
                // yield "".
                value = evaluateSystemProperty(tagSuffix);
            }
            else if (tagPrefix.equalsIgnoreCase(appPrefix))
            {
                value = getAppValue(tagSuffix);
            }
            else if (tagPrefix.equalsIgnoreCase(evalPrefix))
            {
                // Tried as arithmetic first; anything the evaluator rejects is handed to the
                // JavaScript path instead.
                value = evaluateNumeric(tagSuffix, container, params);
            }
            else if (tagPrefix.equalsIgnoreCase(jsPrefix))
            {
                value = evaluateJs(tagSuffix, container, params);
            }
            else if (tagPrefix.equalsIgnoreCase("math"))
            {
                // Arithmetic only; on failure the expression text itself is inserted rather than a
                // result.
                value = evaluateMath(tagSuffix, container, params);
            }
            else if (tagPrefix.equalsIgnoreCase(httpHeaderPrefix))
            {
                // Reads an HTTP header as "container.header" from the root container's header set.
                value = getNestedProperty(tagSuffix);
            }
            else if (tagPrefix.equalsIgnoreCase(datasourcePrefix))
            {
                // Split at the first dot: "news.item.title" gives data source "news" and field
                // "item.title". No dot, or a dot at position 0, yields "".
                int dotIndex = tagSuffix.indexOf(".");
                if (dotIndex > 0)
                {
                    String containerName = tagSuffix.substring(0, dotIndex);
                    String fieldName = tagSuffix.substring(dotIndex + 1);
                    value = evaluateDatasource(fieldName, containerName, container, params);
                }
                else
                {
                    value = "";
                }
            }
            else if (tagPrefix.equalsIgnoreCase(templatePrefix))
            {
                value = evaluateTemplate(tagSuffix, container, params);
            }
            else if (tagPrefix.equalsIgnoreCase(filePrefix))
            {
                // Inserts "yes" or "no" depending on whether the named file can be found.
                value = resourceExists(tagSuffix);
            }
            else if (tagPrefix.equalsIgnoreCase("formula"))
            {
                // May be null when the formula fails or has an unhandled result type; the null
                // handling below then removes the tag.
                value = evaluateFormula(tagSuffix);
            }
            else
            {
                value = "";
            }

            // replace occurrences of that value in the list:
            for (int j = 0; j < tags.size(); j++)
            {
                // Every pending tag, including ones already handled, gets the replacement, so
                // outer tags built around this one see the value.
                String replVal = tags.get(j);
                if (subTag == null)
                {
                    Logger2.error("PropertyManager", String.format("String: %s, Container: %s, Params: %s", text,
                        container, params));
                }
                // A null result is logged and replaced by nothing, so the tag disappears from the
                // text instead of printing "null".
                if (value == null)
                {
                    Logger2.warn("PropertyManager", "The string \"" + subTag + "\", coming from \"" + text
                        + "\" evaluated to null.  Could be a wire problem.");
                    replVal = replVal.replace(subTag, "");
                }
                else
                {
                    replVal = replVal.replace(subTag, value);
                }
                tags.set(j, replVal);
            }
            // String.replace substitutes every occurrence. For "[var:a]-[var:a]" the first pass
            // replaces both copies in the text and turns the second tag into the value itself,
            // which no longer matches the pattern and is skipped.
            if (value == null)
            {
                Logger2.warn("PropertyManager", "The string \"" + subTag + "\", coming from \"" + text
                    + "\" evaluated to null.  Could be a wire problem.");
                text = text.replace(subTag, "");
            }
            else
            {
                text = text.replace(subTag, value);
            }
        }
        return text;
    }

    /**
     * Records the position of every "[" and "]", then repeatedly takes the first opening token
     * directly followed by a closing one and adds the substring between them, brackets included.
     * Unmatched brackets remain in the token list and simply end the loop; for "a]b[c" no pair
     * exists and nothing is added.
     */
    private void extractBrackets(String value, List<String> tags)
    {
        List<BracketToken> brackets = new ArrayList<BracketToken>();
        for (int i = 0; i < value.length(); i++)
        {
            if (value.charAt(i) == '[')
            {
                brackets.add(new BracketToken(i, true));
            }
            else if (value.charAt(i) == ']')
            {
                brackets.add(new BracketToken(i, false));
            }
        }

        // Repeatedly take the first adjacent "[" "]" pair until no such pair is left.
        boolean remainingError = false;
        while (!remainingError && brackets.size() > 0)
        {
            // Assumes failure until a pair is found; a pass with no adjacent open-close pair stops
            // the outer loop.
            remainingError = true;
            for (int i = 0; i < brackets.size() - 1; i++)
            {
                if (brackets.get(i).opening && !brackets.get(i + 1).opening)
                {
                    tags.add(value.substring(brackets.get(i).position, brackets.get(i + 1).position + 1));
                    // The closing token is removed before the opening one because removing index i
                    // first would shift the closing token down to i.
                    brackets.remove(i + 1);
                    brackets.remove(i);
                    remainingError = false;
                    break;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Actual property lookup actions below here
    // ----------------------------------------------------------------------

    private String evaluateMath(String value, Container container, Map<String, String> params)
    {
        // Placeholders still present in the expression are resolved first so the evaluator only
        // sees numbers and operators.
        if (value.indexOf('[') >= 0)
        {
            value = resolveWithParams(value, container, params);
        }
        try
        {
            double r = mathEvaluator.evaluate(value);
            // Whole results lose their fraction: 6.0 becomes "6" while 2.5 stays "2.5". On
            // ArithmeticException (debug log) or any other exception (error log) the expression
            // text is returned as it stands.
            if (r % 1 == 0)
            {
                value = String.valueOf((long)r);
            }
            else
            {
                value = String.valueOf(r);
            }
        }
        catch (ArithmeticException ae)
        {
            Logger2.debug("PropertyManager", "Illegal arithmetic expression, not evaluating: %s", value);
        }
        catch (Exception e)
        {
            Logger2.error("PropertyManager", e, "Unexpected error evaluating mathematical expression `%s`: %s.", value,
                e.getMessage());
        }
        return value;
    }

    /**
     * Same whole-number formatting as evaluateMath, but any failure, such as for "'Text'", sends
     * the resolved text to evaluateJs.
     */
    private String evaluateNumeric(String value, Container container, Map<String, String> params)
    {
        if (value.indexOf('[') >= 0)
        {
            value = resolveWithParams(value, container, params);
        }

        try
        {
            double r = mathEvaluator.evaluate(value);
            if (r % 1 == 0)
            {
                value = String.valueOf((long)r);
            }
            else
            {
                value = String.valueOf(r);
            }
        }
        catch (Exception e)
        {
            // If it is not a number, we attempt to use it as Javascript.
            return evaluateJs(value, container, params);
        }
        return value;
    }

    /**
     * A return code of 0 from parseCore is taken as success; the parsed item is then calculated
     * into pageHolder, and a 0 from calculate selects the output by result type. Any other code or
     * type returns null.
     */
    private String evaluateFormula(String value)
    {
        IntHolder flags = new IntHolder();
        IntHolder errNum = new IntHolder();
        ItemHolder itemHolder = new ItemHolder();
        PageHolder pageHolder = new PageHolder();
        if (FormulaParser.parseCore(AppMain.appRepository.appDefinition, value, null, itemHolder, flags, errNum) == 0)
        {
            int retValue = itemHolder.item.calculate(AppMain.appRepository, pageHolder);
            if (retValue == 0)
            {
                // Result types: 1 = text, 2 = number, 3 = date
                switch (pageHolder.page.type)
                {
                case 1:
                {
                    return pageHolder.page.text;
                }
                case 2:
                {
                    return String.valueOf(pageHolder.page.number);
                }
                case 3:
                {
                    // The same pattern setVariable parses, so a date read from a formula can be
                    // written back through assign.
                    SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
                    return sdfIn.format(pageHolder.page.date);
                }
                }
            }
        }
        return null;
    }

    /**
     * Just a one place for every procedure that looks for value by name in Property Manager
     * considering properties of parent container
     * @param valueName
     * @param container
     * @return property value or "" if property with such name not exists
     */
    private String lookupProperty(String valueName, Container container)
    {
        // Looks only in the resolved root view's manager and then in the manager of that root's
        // own root view; names found nowhere become "". Escaping applies to the found value.
        String value = "";
        RootView rootContainer = resolveRoot(container);
        // First look in the root application container:
        PropertyManager propertyManager = rootContainer.getPropertyManager();
        value = propertyManager.values.get(valueName);
        if (value == null)
        {
            // Try to look in the container above:
            if (rootContainer.getRootView() == null)
            {
                // We're the top of the tree.  Give up.
                value = "";
            }
            else
            {
                // The parent level is the last one searched; deeper ancestors are not consulted.
                value = rootContainer.getRootView().getPropertyManager().values.get(valueName);
                if (value == null)
                {
                    // Still not found.  Give up.
                    value = "";
                }
            }
        }
        if (escapeValues)
        {
            value = escapeQuotes(value);
        }

        return value;

    }

    /**
     * Session values held by the application context; assign with the "app" prefix writes them.
     */
    private String getAppValue(String tagSuffix)
    {
        return ApplicationContext.getInstance().getProperty(tagSuffix);
    }

    /**
     * Nested placeholders are resolved first, then this manager's rootContainer evaluates the
     * script, not the passed container. A null or empty result is retried on the application's
     * root container when that is a different view.
     */
    private String evaluateJs(String value, Container container, Map<String, String> params)
    {
        value = resolveWithParams(value, container, params);
        RootView aContainer = rootContainer;
        String result = null;
        try
        {
            result = aContainer.resolveString(value);

            if (result == null || result.isEmpty())
            {
                // Fall back to the application's root container.
                if (!aContainer.equals(ApplicationContext.getInstance().getContainer()))
                {
                    result = ApplicationContext.getInstance().getContainer().resolveString(value);
                }
            }

            if (escapeValues && result != null)
            {
                result = escapeQuotes(result);
            }
        }
        catch (LayoutException e)
        {
            // A LayoutException is reported as a timeout and rethrown as HttpRuntimeException,
            // which propagates through resolveWithParams; assign catches it and keeps the
            // unresolved value.
            String errorMessage = String
                .format(
                    "JS Eval timeout: Evaluation for Container %s, value [eval:`%s`] has timed out.", container.getPath(),
                    value);
            Logger2.error("PropertyManager", errorMessage);
            throw new HttpRuntimeException(errorMessage);
        }

        return result;
    }

    /**
     * Splits at the last dot, so "list.item.text" means object "list.item" and property "text".
     * Without a dot the given container's own property is returned. The object is searched in this
     * manager's root, then the application root, then below the given container; if none has it
     * the result is "".
     */
    private String evaluateObjectProperty(String tagSuffix, Container container)
    {
        Logger2.warn("PropertyManager", "!Start evalulate for  `%s` to evaluate object property.", tagSuffix);
        // Get the object name, and property within that object, which we need:
        int dot = tagSuffix.lastIndexOf(".");
        if (dot == -1)
        {
            // Just the object name -- not much we can do with that.
            if (container != null)
            {
                return container.getProperty(tagSuffix);
            }
            return "";
        }
        String objectName = tagSuffix.substring(0, dot);
        String propertyName = tagSuffix.substring(dot + 1);
        Container obj = rootContainer.findContainer(objectName);
        if (obj == null)
        {
            // Look in the application's root container:
            Container absoluteRoot = ApplicationContext.getInstance().getContainer();
            obj = absoluteRoot.findContainer(objectName);
        }
        if (obj == null)
        {
            obj = container.findContainer(objectName);
        }

        if (obj != null)
        {
            // A pager is told the name of the asking container before its property is read, so the
            // value can depend on which panel asked.
            if (obj instanceof Pager)
            {
                ((Pager)obj).setPlacePanelNameForPage(container.getName());
            }

            String property = obj.getProperty(propertyName);
            if (escapeValues)
            {
                property = escapeQuotes(property);
            }
            return property;
        }
        Logger2.warn("PropertyManager", "!!Couldn't find container `%s` to evaluate object property `%s`.", objectName,
            propertyName);
        return "";
    }

    /**
     * Every failure, including an unknown name, yields "". The directory entries also yield "".
     */
    private String evaluateSystemProperty(String tagSuffix)
    {
        try
        {
            SystemProperty requestedProperty = SystemProperty.fromName(tagSuffix);
            switch (requestedProperty)
            {
            case DIRECTORY_DOCUMENT:
            case DIRECTORY_TEMP:
            {
                return "";
            }
            case LANDSCAPEHEIGHT:
            {
                return String.valueOf(DeviceMatcher.getLandscapeHeight());
            }

            case LANDSCAPEWIDTH:
            {
                return String.valueOf(DeviceMatcher.getLandscapeWidth());
            }

            case PORTRAITHEIGHT:
            {
                return String.valueOf(DeviceMatcher.getPortraitHeight());
            }

            case PORTRAITWIDTH:
            {
                return String.valueOf(DeviceMatcher.getPortraitWidth());
            }

            case UUID:
            {
                // A random UUID with its dashes removed, so always 32 hexadecimal characters.
                return UUID.randomUUID().toString().replace("-", "");
            }

            case ENGINEVERSION:
            {
                return AppSettings.getEngineVersion();
            }
            case ORIENTATION:
            {
                return String.valueOf(DeviceMatcher.getOrientation());
            }

            case OS:
            {
                // "android" followed directly by the platform release string, with no separator.
                return String.format("android%s", Build.VERSION.RELEASE);
            }

            case PLATFORM:
            {
                return DeviceMatcher.getPlatform();
            }

            case NETWORK:
            {
                return (ApplicationContext.getInstance().isNetworkConnected()) ? "yes" : "no";
            }

            case PUSHTOKEN:
            {
                // The push token the app saved when it registered for push, or "" before it has one.
                return WireFragment.getCurrentActivity().getSharedPreferences(AppMainScreen.class.getSimpleName(), Context.MODE_PRIVATE)
                    .getString("registration_id", "");
            }
            case OPENER_URL:
            {
                WireFragment activity = (WireFragment)WireFragment.getInstance();
                return activity.consumePendingUri();
            }
            case PASTEBOARD:
            {
                return ClipboardUtil.getClipboardText();
            }
            case PAYLOAD:
            {
                android.os.Bundle extras = WireFragment.getCurrentActivity().getIntent().getExtras();
                // Read from the extras of the push that opened the screen, under the same key as
                // this property's label, "payload".
                if (extras != null && extras.containsKey(SystemProperty.PAYLOAD.label))
                {
                    // Null is possible if the key exists but holds no string; the null branch in
                    // resolveWithParams then removes the tag.
                    return extras.getString(SystemProperty.PAYLOAD.label);
                }

                return "";
            }
            case VISIBLEHEIGHT:
            {
                // Visible height is the bottom minus the top of the window's visible display
                // frame.
                Rect r = new Rect();
                ApplicationContext.getInstance().getContainer().getWindowVisibleDisplayFrame(r);
                return String.valueOf(r.bottom - r.top);
            }

            case PARSEINSTALLID:
            {
                return ParseInstallation.getCurrentInstallation().getInstallationId();
            }

            case MUTED:
            {
                return SoundAction.muted ? "yes" : "no";
            }

            // Reached only by a constant without its own case; each current constant has one.
            default:
            {
                Logger2.wtf("PropertyManager", "Missing handler for property: [system:%s]", tagSuffix);
            }
            }
        }
        catch (IllegalArgumentException e)
        {
            // Thrown by fromName for a name with no matching label.
            Logger2.debug("PropertyManager", e, "Wire issue: there is no [system:%s] property.", tagSuffix);
        }
        return "";
    }

    /**
     * Packaged assets are checked first: a successful open means "yes" and the stream is closed at
     * once. Otherwise PathResolver is asked relative to rootContainer, and only a null result from
     * both gives "no".
     */
    private String resourceExists(String tagSuffix)
    {
        AssetManager assets = WireFragment.getCurrentActivity().getAssets();
        try
        {
            InputStream stream = assets.open(tagSuffix);
            if (stream != null)
            {
                stream.close();
                return "yes";
            }
        }
        catch (IOException e)
        {
            // No file in the assets.
        }
        PathResolver pathResolver = new PathResolver();
        if (pathResolver.resolve(tagSuffix, rootContainer) != null)
        {
            return "yes";
        }
        return "no";
    }

    // ----------------------------------------------------------------------
    // Below here: actions which set or get properties for containers
    // ----------------------------------------------------------------------

    private boolean setNestedProperty(String bodyValue, String value)
    {
        // Split at the first dot into container and header name; the header is stored in
        // rootContainer's header set for that container. No dot, or a leading dot, returns false
        // without storing anything.
        int dot = bodyValue.indexOf(".");
        if (dot > 0)
        {
            String containerName = bodyValue.substring(0, dot);
            String propertyName = bodyValue.substring(dot + 1);
            rootContainer.getHttpHeader(containerName).putHeader(propertyName, value);
            return true;
        }
        return false;
    }

    private String evaluateTemplate(String value, Container container, Map<String, String> params)
    {
        // Only the part before the first dot names the template: "greeting.short" uses "greeting".
        // String.split never returns null, and "" splits to one empty token.
        String[] tokens = value.split("\\.");
        if (tokens == null || tokens.length == 0)
        {
            // nothing of value.
            return null;
        }
        String templateName = tokens[0];
        RootView rc = resolveRoot(container);
        TextTemplate template = rc.getTemplate(templateName);
        if (template == null)
        {
            Logger2.warn("PropertyManager", "Text from template " + value
                + " was requested, but the template was not found in the wire.");
            // Null makes resolveWithParams remove the tag and log a warning.
            return null;
        }

        String templateString = template.getText();
        if (templateString == null)
        {
            return "";
        }

        // Subs in the template value into this one:
        if (escapeValues)
        {
            // The template text is escaped before its own placeholders are filled, so values the
            // nested resolve inserts are not escaped a second time.
            templateString = escapeQuotes(templateString);
        }
        templateString = resolveWithParams(templateString, container, params);

        return templateString;
    }

    // Returns true if successful
    private boolean setAppPreference(String property, String value, Container container)
    {
        // Preferences are keyed by the root view's app token; without a root or token nothing is
        // written and false is returned.
        RootView root = resolveRoot(container);
        if (root == null || root.getAppToken() == null)
        {
            Logger2.warn("PropertyManager", "Can't set preference - no app token!  root=" + root);
            return false;
        }

        Logger2.info("PropertyManager", "Setting apptoken `" + root.getAppToken() + "` preference " + property + " to "
            + value + ".");
        PreferenceUtil.putPreference(root.getAppToken(), property, value);
        return true;
    }

    // Returns true if successful
    private boolean setSessionValue(String property, String value)
    {
        // Always succeeds; the value goes to the application context's session properties that
        // [app:...] reads.
        ApplicationContext.getInstance().setProperty(property, value);
        return true;
    }

    public void setProperty(String name, String value, Container container)
    {
        // The success result of setAppPreference is dropped, so callers cannot tell whether the
        // token was missing.
        setAppPreference(name, value, container);
    }

    public Map<String, String> getProperties()
    {
        // A copy, so callers can change the returned map without touching this manager's
        // variables.
        return copyMap(values);
    }

    private String getNestedProperty(String tagSuffix)
    {
        int dot = tagSuffix.indexOf(".");
        if (dot > 0)
        {
            String containerName = tagSuffix.substring(0, dot);
            String fieldName = tagSuffix.substring(dot + 1);
            // Missing headers and names without a dot both read as "".
            String value = rootContainer.getHttpHeader(containerName).getHeader(fieldName);
            if (value != null)
            {
                return value;
            }
        }
        return "";
    }

    private String resolveOrEmpty(String tagSuffix, Container container)
    {
        // A null from a missing token or unset preference is turned into "" after escaping.
        String result = getAppPreference(tagSuffix, container);
        if (escapeValues)
        {
            result = escapeQuotes(result);
        }
        return result != null ? result : "";
    }

    public String getAppPreference(String property, Container container)
    {
        RootView root = resolveRoot(container);
        if (root == null || root.getAppToken() == null)
        {
            Logger2.warn("PropertyManager", "Can't get preference - no app token!  root=" + root);
            // Null signals a missing root or app token, distinct from an unset preference.
            return null;
        }

        return PreferenceUtil.getPreference(root.getAppToken(), property);
    }


    private boolean putProperty(String name, String value)
    {
        // Overwrites any existing value for the name and always reports success.
        values.put(name, value);
        return true;
    }


    private boolean setSystemProperty(String tagSuffix, String value)
    {
        // Only "pasteboard" and "muted" can be written; every other system name logs a warning and
        // returns false.
        if (SystemProperty.PASTEBOARD.label.equals(tagSuffix))
        {
            ClipboardUtil.setClipboardText(value);
            return true;
        }
        else if (SystemProperty.MUTED.label.equals(tagSuffix))
        {
            boolean muted = false;
            // "yes" and "no" are accepted case-insensitively; any other value leaves the mute
            // state as it was and returns false.
            if (value.equalsIgnoreCase("yes"))
            {
                muted = true;
            }
            else if (!value.equalsIgnoreCase("no"))
            {
                Logger2.warn("PropertyManager", "Invalid assignment for system var", tagSuffix);
                return false;
            }

            SoundAction.setMuted(muted);
            return true;
        }
        else
        {
            Logger2.warn("PropertyManager",
                "The system property %s either doesn't exist or isn't assignable.", tagSuffix);
            return false;
        }
    }

    // ----------------------------------------------------------------------
    // Utility methods
    // ----------------------------------------------------------------------

    private boolean setContainerProperty(String name, String value, Container container)
    {
        // Writes into the root view's manager, the same map lookupProperty searches first, so
        // [var:name] sees the value.
        RootView root = resolveRoot(container);
        return root.getPropertyManager().putProperty(name, value);
    }

    /**
     * Writes a formula variable that already exists in client state, converting the string to the
     * type of its current value. Unknown names return false. An unparseable number stores 0.0 and
     * an unparseable date stores the current time, yet both still return true; any other existing
     * type stores nothing and returns true.
     */
    private boolean setVariable(String source, String value)
    {
        Double tmpDbl = 0.0;
        Date tmpDate;
        Calendar tmpCal;
        boolean success = true;

        Object tmpTypeValue = AppMain.appRepository.clientState.properties.get(source);
        if (tmpTypeValue == null)
        {
            success = false;
        }
        else if (tmpTypeValue instanceof String)
        {
            AppMain.appRepository.clientState.properties.put(source, value);
        }
        else if (tmpTypeValue instanceof Double)
        {
            try
            {
                tmpDbl = Double.parseDouble(value);
            }
            catch (NumberFormatException nfe)
            {
                // Non-numeric values leave tmpDbl at 0.0.
                Services.fileOptions.logError(1, PropertyManager.class.getName() + " Error parsing Double"
                    + source, nfe);
            }
            AppMain.appRepository.clientState.properties.put(source, tmpDbl);

        }
        else if (tmpTypeValue instanceof Date)
        {
            tmpDate = new Date();
            try
            {
                tmpCal = Calendar.getInstance(Locale.getDefault());
                SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
                // Expects the same pattern evaluateFormula writes, including a numeric zone
                // offset.
                tmpDate = (Date)sdfIn.parseObject(value);
            }
            catch (ParseException pe)
            {
                Services.fileOptions.logError(1, PropertyManager.class.getName() + " Error parsing Date "
                    + source, pe);
            }
            AppMain.appRepository.clientState.properties.put(source, tmpDate);
        }
        return success;
    }

    private String escapeQuotes(String value)
    {
        if (value == null)
        {
            return value;
        }
        // The replacement string is backslash-escaped quotes, so each ' becomes '': "it's" turns
        // into "it''s".
        value = value.replaceAll("'", "\\'\\'");
        return value;
    }

    private String lookupMap(String paramName, Map<String, String> params)
    {
        // Looks in the given map for a string representation of the given key.
        String value = params.get(paramName);
        // Missing keys read as "" so the tag disappears instead of leaving the placeholder.
        if (value == null)
        {
            value = "";
        }
        else if (escapeValues)
        {
            value = escapeQuotes(value);
        }
        return value;
    }

    private String evaluateDatasource(String fieldName, String containerName, Container container,
        Map<String, String> params)
    {
        // Allows field names that are themselves placeholders, such as "[var:col]", to be resolved
        // before the lookup.
        if (fieldName.indexOf("[") >= 0)
        {
            // If nested evaluation is necessary:
            fieldName = resolveWithParams(fieldName, container, params);
        }
        DataSource dataSource = null;
        // resolveRoot already falls back to rootContainer when no container is given; the else
        // branch covers a container without a root view.
        RootView root = resolveRoot(container);
        if (root != null)
        {
            dataSource = root.findDataSource(containerName);
        }
        else
        {
            dataSource = rootContainer.findDataSource(containerName);
        }

        if (dataSource == null)
        {
            Logger2.warn("PropertyManager", "Datasource " + containerName + " not found.");
            return "";
        }
        else
        {
            // A null property and a missing data source both end up as "".
            String value = dataSource.getProperty(fieldName);
            if (escapeValues)
            {
                value = escapeQuotes(value);
            }
            return value != null ? value : "";
        }
    }

    /**
     * Assigns to a target written without brackets, such as "var:count". The value is resolved
     * first; if JavaScript evaluation throws HttpRuntimeException the value is used unresolved.
     * The prefix then picks the store, and unknown prefixes return false.
     */
    public boolean assign(String source, String value, Container container)
    {
        // We use regular expressions to determine the tag we're looking at, and its value:
        Pattern pattern = Pattern.compile(prefixedValueRegex);
        Matcher matcher = pattern.matcher(source);
        String tagPrefix = null;
        String tagSuffix = null;
        if (matcher.find())
        {
            tagPrefix = matcher.group(1);
            tagSuffix = matcher.group(2);
        }

        if (tagPrefix != null && tagSuffix != null)
        {
            tagPrefix = tagPrefix.trim();
            tagSuffix = tagSuffix.trim();

            try
            {
                value = resolve(value, container);
            }
            catch (HttpRuntimeException hre)
            {
                // Doesn't matter.
            }

            if (tagPrefix.equalsIgnoreCase(preferencesPrefix) || tagPrefix.equalsIgnoreCase(prefPrefix))
            {
                return setAppPreference(tagSuffix, value, container);
            }
            else if (tagPrefix.equalsIgnoreCase(appPrefix))
            {
                return setSessionValue(tagSuffix, value);
            }
            else if (tagPrefix.equalsIgnoreCase(varPrefix))
            {
                return setContainerProperty(tagSuffix, value, container);
            }
            else if (tagPrefix.equalsIgnoreCase(systemPrefix))
            {
                return setSystemProperty(tagSuffix, value);
            }
            else if (tagPrefix.equalsIgnoreCase(templatePrefix))
            {
                // Template text cannot be assigned; callers get an exception rather than false.
                throw new UnsupportedOperationException("Assigning template text is not yet implemented.");
            }
            else if (tagPrefix.equalsIgnoreCase("formula"))
            {
                return setVariable(tagSuffix, value);
            }
            else if (tagPrefix.equalsIgnoreCase(httpHeaderPrefix))
            {
                return setNestedProperty(tagSuffix, value);
            }
            else if (tagPrefix.equalsIgnoreCase(objectPrefix))
            {
                // Split at the last dot: "form.name.text" means object "form.name" and property
                // "text". Aliases of the container's root view, or of rootContainer when there is
                // none, are tried before a search beneath the container. Without a dot the
                // property is set on the given container itself.
                int dot = tagSuffix.lastIndexOf(".");
                Container obj = null;
                String objectName;
                if (dot != -1)
                {
                    objectName = tagSuffix.substring(0, dot);
                    tagSuffix = tagSuffix.substring(dot + 1);
                    if (container != null && container.getRootView() != null)
                    {
                        obj = container.getRootView().getAlias(objectName);
                    }
                    else if (rootContainer != null)
                    {
                        obj = rootContainer.getAlias(objectName);
                    }
                    if (obj != null)
                    {
                        container = obj;
                    }
                    if (obj == null && container != null)
                    {
                        obj = container.findContainer(objectName);
                        if (obj != null)
                        {
                            container = obj;
                        }
                    }

                    if (obj == null)
                    {
                        Logger2.warn("PropertyManager", "Object " + objectName
                            + " specified in <assign> tag not found.");
                        return false;
                    }
                    else
                    {
                        // Now that this property resolves correctly:
                        return assignObject(tagSuffix, value, container);
                    }

                }
                return assignObject(tagSuffix, value, container);
            }
            else if (tagPrefix.equalsIgnoreCase(datasourcePrefix))
            {
                // Data sources are searched only under rootContainer, not the given container. A
                // target without a dot falls through to return false.
                int dot = tagSuffix.lastIndexOf(".");
                DataSource obj = null;
                if (dot != -1)
                {
                    String dsName = tagSuffix.substring(0, dot);
                    tagSuffix = tagSuffix.substring(dot + 1);
                    obj = rootContainer.findDataSource(dsName);
                    if (obj == null)
                    {
                        Logger2.warn("PropertyManager", "Datasource " + dsName
                            + " in assign statement not found.");
                        return false;
                    }

                    // Now that this property resolves correctly:
                    return assignObject(tagSuffix, value, obj);
                }
            }

            return false;
        }
        else
        {
            Logger2.warn("PropertyManager",
                "Assign had no effect (no source/name): tried to set container " + container.getName() + "'s property '"
                    + source + "' to value '" + value + "'.");
            return false;
        }
    }

    /**
     * Runs the setter on the UI thread through UiThreadTask. The true result does not reflect
     * whether accept succeeded; only exceptions from creating or starting the task are caught and
     * logged.
     */
    private boolean assignObject(final String valueName, final String value, final PairListener target)
    {
        try
        {
            new UiThreadTask<Void>((Void)null)
            {
                @Override
                protected void performTask()
                {
                    target.accept(valueName, value);
                }

            }.execute();
        }
        catch (Exception ex)
        {
            Logger2.debug("PropertyManager", ex, "Error setting property %s to value %s.  Object: %s", valueName,
                value, target);
        }

        return true;
    }


    /**
     * Null container means this manager's own root; a container that is a RootView is its own
     * root; any other container uses its root view.
     */
    private RootView resolveRoot(Container container)
    {
        RootView root;
        if (container == null)
            root = rootContainer;
        else if (container instanceof RootView)
            root = (RootView)container;
        else
            root = container.getRootView();
        return root;
    }

    // ----------------------------------------------------------------------
    // Parcel support:
    // ----------------------------------------------------------------------

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only the variables are written; the pattern, escape flag and rootContainer are not, so a
        // restored manager has no root view.
        Bundle bundle = new Bundle();
        for (String key : values.keySet())
        {
            bundle.putString(key, values.get(key));
        }
        out.writeBundle(bundle);
    }

    /**
     * Sets up the same patterns and state as the no-argument constructor, then refills the
     * variables from the parcelled Bundle.
     */
    protected PropertyManager(Parcel in)
    {
        // Parcels don't map gracefully -- we have to pull the data out manually.

        placeholderPattern = Pattern.compile(prefixedValueRegex);
        placeholderPattern = Pattern.compile(bracketRegex);
        newlinePattern = Pattern.compile(newlineRegex);
        escapeValues = false;
        values = new HashMap<String, String>();

        // Get the bundle from the parcel
        Bundle bundle = in.readBundle();
        for (String key : bundle.keySet())
        {
            values.put(key, bundle.getString(key));
        }
    }

    private Map<String, String> copyMap(Map<String, String> map)
    {
        // A shallow copy; the String values are immutable, so the copy cannot change this
        // manager's entries.
        Map<String, String> copy = new HashMap<String, String>();
        for (String key : map.keySet())
        {
            copy.put(key, map.get(key));
        }
        return copy;
    }

    public Map<String, String> getAllAppPreferences()
    {
        // Always uses the application's root container token, whatever root this manager belongs
        // to; null means no root or no token.
        RootView root = ApplicationContext.getInstance().getContainer();
        if (root == null || root.getAppToken() == null)
        {
            Logger2.warn("PropertyManager", "Can't get preference - no app token!  root=" + root);
            return null;
        }

        return PreferenceUtil.getAllPreferences(root.getAppToken());
    }
}
