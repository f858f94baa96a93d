// Stand-in for the host's Swing helpers.
package com.intellij.util;

import java.awt.Component;
import javax.swing.SwingUtilities;

public final class IJSwingUtilities {
  private IJSwingUtilities() {}

  public static void updateComponentTreeUI(Component c) { if (c != null) SwingUtilities.updateComponentTreeUI(c); }
}
