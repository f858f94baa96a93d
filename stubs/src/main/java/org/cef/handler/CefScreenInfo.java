// Stand-in for the embedded browser's screen description an off-screen renderer fills.
package org.cef.handler;

import java.awt.Rectangle;

public class CefScreenInfo {
  public double device_scale_factor;
  public int depth;
  public int depth_per_component;
  public boolean is_monochrome;
  public Rectangle rect;
  public Rectangle available_rect;

  public void Set(double deviceScaleFactor, int depth, int depthPerComponent, boolean isMonochrome, Rectangle rect, Rectangle availableRect) {
    this.device_scale_factor = deviceScaleFactor;
    this.depth = depth;
    this.depth_per_component = depthPerComponent;
    this.is_monochrome = isMonochrome;
    this.rect = rect;
    this.available_rect = availableRect;
  }
}
