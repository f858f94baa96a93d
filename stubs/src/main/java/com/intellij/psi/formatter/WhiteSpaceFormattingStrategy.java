// Stand-in for the host's white space strategy of a formatter: which characters count as white space, and how to adjust it.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public interface WhiteSpaceFormattingStrategy {
  int check(Language startElementLanguage, CharSequence text, int start, int end);

  boolean replaceDefaultStrategy();

  CharSequence adjustWhiteSpaceIfNecessary(CharSequence whiteSpaceText, CharSequence text, int startOffset, int endOffset,
                                           CodeStyleSettings codeStyleSettings, ASTNode nodeAfter);
}
