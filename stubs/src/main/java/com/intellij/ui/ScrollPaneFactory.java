// Stand-in for the host's scroll pane factory.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import java.awt.Component;

public final class ScrollPaneFactory {
  /**
   * Plain JScrollPane, where the platform gives JBScrollPane.
   */
  public static JScrollPane createScrollPane(Component view) { return new JScrollPane(view); }

  public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    JScrollPane pane = new JScrollPane(view);
    if (withoutBorder) pane.setBorder(BorderFactory.createEmptyBorder());
    return pane;
  }
}
