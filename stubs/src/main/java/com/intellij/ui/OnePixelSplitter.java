// Stand-in for the host's splitter with a one-pixel divider, side by side; the proportion key is not persisted.
package com.intellij.ui;

import com.intellij.openapi.ui.Splitter;

public class OnePixelSplitter extends Splitter {
  private final String proportionKey;
  private boolean showDividerControls;
  private boolean honorComponentsMinimumSize;

  public OnePixelSplitter(String proportionKey, float defaultProportion) {
    super(false, defaultProportion);
    this.proportionKey = proportionKey;
  }

  public boolean isShowDividerControls() { return showDividerControls; }
  public void setShowDividerControls(boolean value) { showDividerControls = value; }
  public boolean isHonorComponentsMinimumSize() { return honorComponentsMinimumSize; }
  public void setHonorComponentsMinimumSize(boolean value) { honorComponentsMinimumSize = value; }
}
