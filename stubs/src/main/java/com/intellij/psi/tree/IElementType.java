// Stand-in for the host's element type: the kind of a token or syntax tree node, of one language.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class IElementType {
  private final String debugName;
  private final Language language;

  public IElementType(String debugName, Language language) {
    this.debugName = debugName;
    this.language = language;
  }

  public Language getLanguage() { return language; }

  public String getDebugName() { return debugName; }

  @Override
  public String toString() { return debugName; }
}
