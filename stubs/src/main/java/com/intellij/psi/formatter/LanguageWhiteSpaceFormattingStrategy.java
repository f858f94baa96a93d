// Stand-in for the host's per-language white space strategies, registered in plugin.xml.
package com.intellij.psi.formatter;

import com.intellij.lang.LanguageExtension;

public final class LanguageWhiteSpaceFormattingStrategy extends LanguageExtension<WhiteSpaceFormattingStrategy> {
  public static final LanguageWhiteSpaceFormattingStrategy INSTANCE = new LanguageWhiteSpaceFormattingStrategy();

  private LanguageWhiteSpaceFormattingStrategy() { super("com.intellij.lang.whiteSpaceFormattingStrategy"); }
}
