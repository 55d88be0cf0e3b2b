/*
 * Holds a key/value string pair plus two ItemHolder slots, which each constructor creates so they
 * start non-null.
 */
package app.flow.step;

import app.util.ItemHolder;

public class StepBinding {
  public String key;
  public String value;

  public ItemHolder primary, secondary;

  public StepBinding() {
    primary = new ItemHolder();
    secondary = new ItemHolder();
  }

  public StepBinding(String key, String value) {
    this();
    this.key = key;
    this.value = value;
  }
}
