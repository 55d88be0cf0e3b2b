/*
 * Maps attribute names to raw text wrapped in StackTraceLine and evaluates it only when read. get,
 * values, entrySet and evaluate return the text unchanged unless the line has hasBracket set; in
 * that case they use a result cached by evaluateInto or call the ValueEvaluator. Keys missing
 * locally fall back to the root view's StyleManager, under the name held in the "style" attribute,
 * but only after refreshStyle has resolved a non-null style. The pending flag is raised by
 * markPending and cleared by evaluateInto.
 */
package com.obsavio.android.core;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeException;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.view.BeforeLayoutException;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attribute map of a view.
 *   
 * The values in this map can be flat values or [[javascript expressions]].
 *   Attributes will not be evaluated unless they are called for.
 *   Attributes missing from the map are looked up in the view's style.
 */
public class AttributeMap implements Map<String, String>
{
  /**
   * evaluateAttribute passes forceIntoObject as runTimeEval and its caller's map as extraContext;
   * computeStyle passes false and null.
   */
  public interface ValueEvaluator
  {
    String evaluate(String input, Container source, boolean runTimeEval, Map<String, String> extraContext);
  }

  /**
   * Checked only on bracketed values and only against the whole text: "a [object Foo: 1] b"
   * matches, while "[object Foo]" does not, having no colon.
   */
  private static final Pattern objectPattern = Pattern.compile(".*\\[object.*:.*\\].*");

  /**
   * Also the lock for put, remove, keySet, values and entrySet; clear swaps in a fresh map.
   */
  private HashMap<String, StackTraceLine> attributes;
  /**
   * Checked before the evaluator is called; put drops a key's entry so that new text is evaluated
   * again.
   */
  private HashMap<String, String> evaluatedValues;
  private ValueEvaluator evaluator;
  private Container view;
  /**
   * True only while cachedStyle holds a non-null name; it gates the style fallback and makes
   * computeStyle return the cache.
   */
  private boolean styleResolved;
  private String cachedStyle;
  /**
   * Once set by evaluateAttribute it stays true, since nothing here clears it.
   */
  private boolean objectValueSeen;
  private boolean pending;

  /**
   * The style starts unresolved, so there is no style fallback until put with "style", putAll or
   * remove calls refreshStyle.
   */
  public AttributeMap(ValueEvaluator eval, Container view)
  {
    evaluator = eval;
    this.view = view;
    styleResolved = false;
    attributes = new HashMap<String, StackTraceLine>();
    evaluatedValues = new HashMap<String, String>();
    objectValueSeen = false;
    pending = false;
  }

  /**
   * Returns the view itself when it is a RootView, otherwise its root view, or null when there is
   * no view or no root view yet.
   */
  private RootView resolveView()
  {
    if (view == null)
    {
      return null;
    }
    else if (view instanceof RootView)
    {
      return (RootView) view;
    }
    else if (view.getRootView() != null)
    {
      return view.getRootView();
    }
    else
    {
      return null;
    }
  }

  private void refreshStyle()
  {
    // Cleared first so computeStyle recomputes instead of returning the old cache; a null result,
    // as when there is no "style" key, leaves the fallback off.
    styleResolved = false;
    cachedStyle = computeStyle();
    if (cachedStyle != null)
      styleResolved = true;
  }

  /**
   * Once styleResolved is true this returns cachedStyle, so later lookups reuse the resolved name
   * until refreshStyle recomputes it.
   */
  private String computeStyle()
  {
    if (styleResolved)
      return cachedStyle;

    StackTraceLine v = attributes.get("style");
    String str = null;
    if (v == null)
      return null;

    // Plain text is the style name itself; bracketed text uses a cached result if one exists, else
    // it is evaluated with no extra context.
    if (!v.hasBracket)
      str = v.text;
    else
    {
      if (evaluatedValues != null && evaluatedValues.containsKey("style"))
        str = evaluatedValues.get("style");
      else
        str = evaluator.evaluate(v.text, view, false, null);
    }
    return str;
  }

  /**
   * Returns the previous raw text, or an empty string rather than null for a new key; every call
   * dereferences view for requestBuild.
   */
  public String put(String key, String value)
  {
    synchronized (attributes)
    {
      StackTraceLine old = attributes.get(key);
      attributes.put(key, new StackTraceLine(value));
      // Dropping the cached result makes the next read evaluate the new text.
      evaluatedValues.remove(key);
      if ("style".equals(key))
        refreshStyle();
      view.requestBuild();
      return old == null ? "" : old.text;
    }
  }

  public boolean isPending()
  {
    return pending;
  }

  public void markPending()
  {
    pending = true;
  }

  public void clear()
  {
    attributes = new HashMap<String, StackTraceLine>();
    styleResolved = false;
  }

  /**
   * A local key counts only when its text is non-null; otherwise the style is asked, and only once
   * a style is resolved.
   */
  public boolean containsKey(Object key)
  {
    if (attributes.containsKey(key) && attributes.get(key).text != null)
      return true;

    if (!styleResolved)
      return false;

    StackTraceLine line;
    return ((line = lookupStyleAttribute(key)) != null && line.text != null);
  }

  /**
   * Compares raw text, not evaluated values, and ignores style attributes.
   */
  public boolean containsValue(Object value)
  {
    for (StackTraceLine line : attributes.values())
      if (value == null ? line.text == null : value.equals(line.text))
        return true;
    return false;
  }

  /**
   * Builds an evaluated snapshot of local keys only; edits to it are not written back.
   */
  public Set<java.util.Map.Entry<String, String>> entrySet()
  {
    HashMap<String, String> res = null;
    synchronized (this.attributes)
    {
      res = new HashMap<String, String>();
      for (String key : attributes.keySet())
        res.put(key, evaluateAttribute(attributes.get(key), key));
    }
    return res.entrySet();
  }

  public boolean isEmpty()
  {
    return attributes.isEmpty();
  }

  /**
   * Returns HashMap's live key view of local keys; the lock covers only fetching it, not iterating
   * it.
   */
  public Set<String> keySet()
  {
    synchronized (attributes)
    {
      return attributes.keySet();
    }
  }

  /**
   * Locks the argument map rather than attributes; requestBuild and refreshStyle run once after
   * all entries, whether or not "style" was among them.
   */
  public void putAll(Map<? extends String, ? extends String> map)
  {
    synchronized (map)
    {
      for (String key : map.keySet())
        attributes.put(key, new StackTraceLine(map.get(key)));
      view.requestBuild();
      refreshStyle();
    }
  }

  public int size()
  {
    return attributes.size();
  }

  public String toString()
  {
    return attributes.toString();
  }

  public Collection<String> values()
  {
    ArrayList<String> res = new ArrayList<String>();
    synchronized (attributes)
    {
      for (String key : attributes.keySet())
        res.add(evaluateAttribute(attributes.get(key), key));
    }
    return res;
  }

  @Override
  public String get(Object key)
  {
    // Local entries shadow style entries, and a style value is evaluated the same way as a local
    // one.
    StackTraceLine strLine = attributes.get(key);

    if (strLine == null)
      strLine = lookupStyleAttribute(key);

    if (strLine == null)
      return null;

    return evaluateAttribute(strLine, key);
  }

  public String remove(Object key)
  {
    // A key found only in the style is not removed, yet its raw style text is returned; any found
    // key triggers refreshStyle.
    synchronized (attributes)
    {
      StackTraceLine res = attributes.remove(key);
      if (res == null)
        res = lookupStyleAttribute(key);
      if (res == null)
        return null;
      refreshStyle();
      return res.text;
    }
  }

  /**
   * Look up attribute in style manager.
   */
  private StackTraceLine lookupStyleAttribute(Object key)
  {
    StackTraceLine line = null;

    // The "name" key never falls back to the style; the result is null when no style is resolved,
    // the key is null or there is no root view.
    if (styleResolved && key != null && !"name".equals(key))
    {
      String style = computeStyle();
      if (resolveView() != null)
      {
        StyleManager styleManager = resolveView().getStyleManager();

        if (styleManager.hasAttribute(style, key.toString()))
          line = new StackTraceLine(styleManager.getAttribute(style, key.toString()));
      }
    }
    return line;
  }

  public String evaluate(Object attr, Container view)
  {
    return evaluate(attr, view, false);
  }

  public String evaluate(Object attr, Container view, boolean forceIntoObject)
  {
    return evaluate(attr, view, forceIntoObject, null);
  }

  public String evaluate(Object attr, Container view, boolean forceIntoObject, Map<String, String> otherParams)
  {
    StackTraceLine strLine = attributes.get(attr);

    if (strLine == null)
      strLine = lookupStyleAttribute(attr);

    if (strLine == null)
      return null;

    // A non-null view replaces the stored one for good, so later evaluations and requestBuild
    // calls use it.
    if (view != null)
      this.view = view;

    return evaluateAttribute(strLine, attr, forceIntoObject, otherParams);
  }

  private String evaluateAttribute(StackTraceLine strLine, Object attr)
  {
    return evaluateAttribute(strLine, attr, false, null);
  }

  /**
   * Synchronized on this map, so evaluations run one at a time; unbracketed text comes back
   * unchanged.
   */
  private synchronized String evaluateAttribute(StackTraceLine strLine, Object attr, boolean forceIntoObject,
      Map<String, String> otherParams)
  {
    String res = null;
    if (strLine.hasBracket)
    {
      Matcher m = objectPattern.matcher(strLine.text);
      if (m.matches())
        objectValueSeen = true;
      // The cache is checked before the matchesEval guard, so a value precomputed by evaluateInto
      // is returned without error.
      if (evaluatedValues != null && evaluatedValues.containsKey(attr))
      {
        res = evaluatedValues.get(attr);
      }
      else
      {
        // Lines with matchesEval are reported to the evaluation guard and rejected rather than
        // evaluated.
        if (strLine.matchesEval)
        {
          ApplicationContext.getInstance().getEvaluationGuard().reportRuntimeEvaluation(view);
          throw new IncludeException("Tried to evaluate JavaScript at runtime.");
        }

        res = evaluator.evaluate(strLine.text, view, forceIntoObject, otherParams);
      }
    }
    else
      res = strLine.text;
    return res;
  }

  /**
   * Evaluates one attribute and caches it. A missing attribute is only logged and returns early,
   * leaving pending set and onDone not run. If IncludeException or BeforeLayoutException is
   * thrown, nothing is cached, but pending is still cleared and onDone still runs.
   */
  public synchronized void evaluateInto(String name, Runnable onDone)
  {
    StackTraceLine strLine = attributes.get(name);

    if (strLine == null)
      strLine = lookupStyleAttribute(name);

    if (strLine == null)
    {
      Logger2.warn("AttributeMap", "Tried to evaluate invalid attribute named `%s`.", name);
      return;
    }
    try
    {
      evaluatedValues.put(name, evaluateAttribute(strLine, name));
    }
    catch (BeforeLayoutException sple)
    {
      Logger2.warn("AttributeMap", "ScreenPosLayoutException thrown while evaluating attribute %s: %s", name,
          sple.getMessage());
    }
    catch (IncludeException ple)
    {
      Logger2.warn("AttributeMap", "Layout exception while evaluating attribute %s: %s", name, ple.getMessage());
    }

    pending = false;
    if (onDone != null)
      onDone.run();
  }

  public boolean hasObjectValue()
  {
    return objectValueSeen;
  }

}
