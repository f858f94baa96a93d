// Stand-in for the host's UI thread helpers.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public final class EDT {
  public static boolean isCurrentThreadEdt() { return SwingUtilities.isEventDispatchThread(); }
}
