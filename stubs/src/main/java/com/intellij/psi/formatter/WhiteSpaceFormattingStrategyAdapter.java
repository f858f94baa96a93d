// Stand-in for the host's default white space strategy: spaces, tabs and line breaks are white space, left as they are.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public class WhiteSpaceFormattingStrategyAdapter implements WhiteSpaceFormattingStrategy {
  @Override
  public int check(Language startElementLanguage, CharSequence text, int start, int end) {
    for (int i = start; i < end; i++) {
      char c = text.charAt(i);
      if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return i;
    }
    return end;
  }

  @Override
  public boolean replaceDefaultStrategy() { return false; }

  @Override
  public CharSequence adjustWhiteSpaceIfNecessary(CharSequence whiteSpaceText, CharSequence text, int startOffset, int endOffset,
                                                  CodeStyleSettings codeStyleSettings, ASTNode nodeAfter) {
    return whiteSpaceText;
  }
}
