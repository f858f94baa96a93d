// Stand-in for the host's window manager: the application's visible frames.
package com.intellij.openapi.wm;

import javax.swing.JFrame;
import java.awt.Frame;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() { return INSTANCE; }

  /** A visible frame of the application, or null when none is shown. */
  public JFrame findVisibleFrame() {
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof JFrame && frame.isVisible()) return (JFrame)frame;
    }
    return null;
  }
}
