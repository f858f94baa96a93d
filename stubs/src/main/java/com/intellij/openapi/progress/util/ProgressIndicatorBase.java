// Stand-in for the host's plain progress indicator: keeps its state; cancel makes checkCanceled throw.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile boolean running;
  private volatile boolean canceled;
  private volatile String text;
  private volatile String text2;
  private volatile double fraction;
  private volatile boolean indeterminate = true;

  @Override public void start() { running = true; canceled = false; }
  @Override public void stop() { running = false; }
  @Override public boolean isRunning() { return running; }
  @Override public void cancel() { canceled = true; }
  @Override public boolean isCanceled() { return canceled; }
  @Override public void checkCanceled() { if (canceled) throw new ProcessCanceledException(); }
  @Override public String getText() { return text; }
  @Override public void setText(String text) { this.text = text; }
  @Override public String getText2() { return text2; }
  @Override public void setText2(String text) { this.text2 = text; }
  @Override public double getFraction() { return fraction; }
  @Override public void setFraction(double fraction) { this.fraction = fraction; }
  @Override public boolean isIndeterminate() { return indeterminate; }
  @Override public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }
}
