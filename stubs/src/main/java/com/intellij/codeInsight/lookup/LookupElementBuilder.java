// Stand-in for the host's builder of a plain completion item: a lookup string, its type text and user data.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;

public final class LookupElementBuilder extends LookupElement {
  private final String lookupString;
  private final String typeText;
  private final Map<Key<?>, Object> userData = new HashMap<>();

  private LookupElementBuilder(String lookupString, String typeText) {
    this.lookupString = lookupString;
    this.typeText = typeText;
  }

  public static LookupElementBuilder create(String lookupString) { return new LookupElementBuilder(lookupString, null); }

  public LookupElementBuilder withTypeText(String typeText) {
    LookupElementBuilder copy = new LookupElementBuilder(lookupString, typeText);
    copy.userData.putAll(userData);
    copy.icon = icon;
    return copy;
  }

  public String getTypeText() { return typeText; }

  private javax.swing.Icon icon;
  public javax.swing.Icon getIcon() { return icon; }
  public LookupElementBuilder withIcon(javax.swing.Icon icon) {
    LookupElementBuilder copy = withTypeText(typeText);
    copy.icon = icon;
    return copy;
  }

  /**
   * There is no renderElement override here, so the presentation gets only the lookup string,
   * while the platform's builder also shows its type text and icon.
   */
  @Override
  public String getLookupString() { return lookupString; }

  public <T> void putUserData(Key<T> key, T value) { userData.put(key, value); }

  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) { return (T)userData.get(key); }
}
