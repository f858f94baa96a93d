// Stand-in for the host's balloon builder.
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Insets;

public class BalloonBuilder {
  private final JComponent content;
  private boolean hideOnClickOutside = true;

  BalloonBuilder(JComponent content) { this.content = content; }

  /**
   * This stub ignores the argument of each styling setter, unlike IntelliJ, where they style and
   * time the balloon.
   */
  public BalloonBuilder setBorderInsets(Insets insets) { return this; }

  public BalloonBuilder setBorderColor(Color color) { return this; }

  public BalloonBuilder setFillColor(Color color) { return this; }

  public BalloonBuilder setHideOnClickOutside(boolean hide) { hideOnClickOutside = hide; return this; }

  public BalloonBuilder setFadeoutTime(long fadeoutTime) { return this; }

  public BalloonBuilder setHideOnFrameResize(boolean hide) { return this; }

  public Balloon createBalloon() { return new Balloon(content, hideOnClickOutside); }
}
