// Stand-in for the host's completion item: the text looked up and inserted, and how it is shown.
package com.intellij.codeInsight.lookup;

public abstract class LookupElement {
  public abstract String getLookupString();

  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }
}
