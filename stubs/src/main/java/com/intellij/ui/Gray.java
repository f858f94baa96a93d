// Stand-in for the host's gray colours by level (_0 black .. _255 white).
package com.intellij.ui;

import java.awt.Color;

public final class Gray extends Color {
  public static final Gray _135 = new Gray(135);

  private Gray(int level) { super(level, level, level); }

  public static Gray get(int level) { return new Gray(level); }
}
