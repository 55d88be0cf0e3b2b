/*
 * A mutable bean that holds a label, a description and two FormulaParser links, exposed through
 * getters and setters. Both links start as fresh FormulaParser instances, while label and
 * description stay null until they are set. The fields are package-visible, so code in this
 * package can also write them directly.
 */
package app.flow.step;

import app.formula.FormulaParser;

public class StepConnections {
  String label = null;
  String description = null;
  FormulaParser primaryLink = new FormulaParser();
  FormulaParser secondaryLink = new FormulaParser();

  public StepConnections() {}

  public String getLabel() {
    return label;
  }

  public void setSecondaryLink(FormulaParser item) {
    secondaryLink = item;
  }

  public FormulaParser getPrimaryLink() {
    return primaryLink;
  }

  public FormulaParser getSecondaryLink() {
    return secondaryLink;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  public void setPrimaryLink(FormulaParser item) {
    primaryLink = item;
  }

  public void setDescription(String value) {
    description = value;
  }
}
