/*
 * Decides a condition by comparing two strings with a named operator. The map form reads "lhs",
 * "rhs" and "operator" and returns true when any of them is missing. Otherwise "exists" goes to
 * checkExists, which always throws; values that both parse as floats are compared as doubles, and
 * anything else is compared as strings. Operator names match case-insensitively, and an unknown
 * one logs a warning and yields false.
 */
package com.obsavio.android.core;

import com.obsavio.android.util.Logger2;

import java.util.Map;

public class ConditionEvaluator
{

  /**
   * Float.parseFloat also accepts forms like " 2 ", "1e3", "NaN" and "Infinity", so these take the
   * numeric path; a null value throws NullPointerException, which is not caught here.
   */
  private static boolean isNumeric(String val)
  {
    boolean result = true;
    try
    {
      Float.parseFloat(val);
    }
    catch (NumberFormatException e)
    {
      result = false;
    }
    return result;
  }

  /**
   * Ordering is lexicographic and case-sensitive: "10" gt "9" is false here because '1' sorts
   * before '9', though it is true as numbers. On this path "=~" throws.
   */
  private static boolean compareStrings(String lhs, String rhs, String operator)
  {
    boolean result = true;
    if (operator.equalsIgnoreCase("=") || operator.equalsIgnoreCase("==") || operator.equalsIgnoreCase("equals")
        || operator.equalsIgnoreCase("e") || operator.equalsIgnoreCase("eq"))
      result = lhs.equals(rhs);
    else if (operator.equalsIgnoreCase("!=") || operator.equalsIgnoreCase("notequals")
        || operator.equalsIgnoreCase("not equals") || operator.equalsIgnoreCase("ne"))
      result = !lhs.equals(rhs);
    else if (operator.equalsIgnoreCase("=~"))
      throw new UnsupportedOperationException("Sorry, the '=~' operator isn't implemented yet.");
    else if (operator.equalsIgnoreCase("gt"))
      result = lhs.compareTo(rhs) > 0;
    else if (operator.equalsIgnoreCase("lt"))
      result = lhs.compareTo(rhs) < 0;
    else if (operator.equalsIgnoreCase("gte"))
      result = lhs.compareTo(rhs) > 0 || lhs.compareTo(rhs) == 0;
    else if (operator.equalsIgnoreCase("lte"))
      result = lhs.compareTo(rhs) < 0 || lhs.compareTo(rhs) == 0;
    else
    {
      Logger2.warn("ConditionEvaluator", "Unrecognized operator: %s.", operator);
      result = false;
    }
    return result;
  }

  public static boolean evaluate(String lhs, String rhs, String operator)
  {
    if (operator.equalsIgnoreCase("exists"))
      return checkExists(lhs, rhs);
    // For example, "2.0" eq "2" is true because both parse and compare as 2.0.
    if (isNumeric(lhs) && isNumeric(rhs))
      return compareNumbers(lhs, rhs, operator);
    else
      return compareStrings(lhs, rhs, operator);
  }

  /**
   * Unlike the string path, "=~" returns false here; NaN makes every comparison false except "!="
   * and its aliases.
   */
  private static boolean compareNumbers(String lhs, String rhs, String operator)
  {
    double left = Double.parseDouble(lhs);
    double right = Double.parseDouble(rhs);
    boolean result = true;
    if (operator.equalsIgnoreCase("=") || operator.equalsIgnoreCase("==") || operator.equalsIgnoreCase("equals")
        || operator.equalsIgnoreCase("e") || operator.equalsIgnoreCase("eq"))
      result = left == right;
    else if (operator.equalsIgnoreCase("!=") || operator.equalsIgnoreCase("notequals")
        || operator.equalsIgnoreCase("not equals") || operator.equalsIgnoreCase("ne"))
      result = left != right;
    else if (operator.equalsIgnoreCase("=~"))
      return false;
    else if (operator.equalsIgnoreCase("gt"))
      result = left > right;
    else if (operator.equalsIgnoreCase("lt"))
      result = left < right;
    else if (operator.equalsIgnoreCase("gte"))
      result = left >= right;
    else if (operator.equalsIgnoreCase("lte"))
      result = left <= right;
    else
    {
      Logger2.warn("ConditionEvaluator", "Unrecognized operator: %s.", operator);
      result = false;
    }
    return result;
  }

  public static boolean evaluate(Map<String, String> params)
  {
    String lhs = params.get("lhs");
    String rhs = params.get("rhs");
    String operation = params.get("operator");

    // Short-circuits, so a missing part passes the condition without any comparison.
    return lhs == null || rhs == null || operation == null || evaluate(lhs, rhs, operation);
  }

  private static boolean checkExists(String lhs, String rhs)
  {
    throw new UnsupportedOperationException("Sorry - the 'exists' operator isn't implemented yet.");
  }

}
