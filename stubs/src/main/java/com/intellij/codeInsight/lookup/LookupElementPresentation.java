// Stand-in for the host's look of a completion item: its text and type text.
package com.intellij.codeInsight.lookup;

public class LookupElementPresentation {
  private String itemText;
  private String typeText;

  public String getItemText() { return itemText; }
  public void setItemText(String itemText) { this.itemText = itemText; }
  public String getTypeText() { return typeText; }
  public void setTypeText(String typeText) { this.typeText = typeText; }
}
