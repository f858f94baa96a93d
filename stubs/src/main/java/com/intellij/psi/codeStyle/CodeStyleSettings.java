// Stand-in for the host's code style settings: the default settings with their right margin.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public class CodeStyleSettings {
  private static final CodeStyleSettings DEFAULTS = new CodeStyleSettings();

  public int RIGHT_MARGIN = 120;

  public static CodeStyleSettings getDefaults() {
    return DEFAULTS;
  }

  public int getRightMargin(Language language) {
    // Ignores the language, where the platform gives a language's own margin when one is set.
    return RIGHT_MARGIN;
  }
}
