/*
 * Holds the settings of one step field: label, description, length limit, kind and version, two
 * formula holders, and required, locked, read-only and visible flags, plus an input mode that is
 * set only through setSource.
 */
package app.flow.step;

import app.util.ItemHolder;

public class StepDefinition {
  public final int maxLength;
  public ItemHolder firstValue;
  public ItemHolder secondValue;
  public final String kind;
  public String label;
  public String description;
  public boolean required;
  private boolean locked;
  private boolean readOnly;
  private InputMode source;
  private boolean visible;
  public final String version;

  public InputMode getSource() {
    return source;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setSource(InputMode inputMode) {
    source = inputMode;
  }

  /**
   * Defaults are a length of 50, kind "l", version "1", every flag false and no input mode. Label
   * and description stay null.
   */
  public StepDefinition() {
    firstValue = new ItemHolder();
    secondValue = new ItemHolder();
    required = false;
    locked = false;
    readOnly = false;
    source = null;
    visible = false;
    maxLength = 50;
    kind = "l";
    version = "1";
    required = false;
  }

  public StepDefinition(
    String label,
    String description,
    int maxLength,
    String kind,
    boolean required,
    boolean locked,
    boolean readOnly,
    boolean visible,
    String version
  ) {
    firstValue = new ItemHolder();
    secondValue = new ItemHolder();

    // These defaults are all overwritten below except source, which stays null until setSource is
    // called.
    this.required = false;
    this.locked = false;
    this.readOnly = false;
    source = null;
    this.visible = false;

    this.label = label;
    this.description = description;
    this.maxLength = maxLength;
    this.kind = kind;
    this.required = required;
    this.locked = locked;
    this.readOnly = readOnly;
    this.visible = visible;
    this.version = version;
  }
}
