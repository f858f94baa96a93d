// Stand-in for the host's white space strategy lookup: the language's registered strategy, else the default one.
package com.intellij.psi.formatter;

import com.intellij.lang.Language;

public final class WhiteSpaceFormattingStrategyFactory {
  private static final WhiteSpaceFormattingStrategy DEFAULT = new WhiteSpaceFormattingStrategyAdapter();

  public static WhiteSpaceFormattingStrategy getStrategy(Language language) {
    WhiteSpaceFormattingStrategy strategy = LanguageWhiteSpaceFormattingStrategy.INSTANCE.forLanguage(language);
    return strategy != null ? strategy : DEFAULT;
  }
}
