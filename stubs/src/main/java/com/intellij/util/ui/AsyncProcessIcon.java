// Stand-in for the host's spinning progress icon shown as a component.
package com.intellij.util.ui;

import javax.swing.JLabel;

public class AsyncProcessIcon extends JLabel {
  /**
   * Static text here; the host's icon spins.
   */
  public AsyncProcessIcon(String name) { setName(name); setText("…"); }
}
