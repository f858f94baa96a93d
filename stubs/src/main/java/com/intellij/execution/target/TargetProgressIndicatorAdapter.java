// Stand-in for the host's target progress over a plain progress indicator.
package com.intellij.execution.target;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Key;

public class TargetProgressIndicatorAdapter implements TargetProgressIndicator {
  private final ProgressIndicator indicator;

  public TargetProgressIndicatorAdapter(ProgressIndicator indicator) { this.indicator = indicator; }

  @Override public void addText(String text, Key<?> key) { indicator.setText(text); }
  @Override public boolean isCanceled() { return indicator.isCanceled(); }
  @Override public void stop() { indicator.cancel(); }
  @Override public boolean isStopped() { return indicator.isCanceled(); }
}
