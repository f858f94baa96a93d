// Stand-in for the host's balloon: a popup with content pointing at a place; the stand-in host keeps its state and draws nothing.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;

public class Balloon implements Disposable {
  public enum Position { below, above, atLeft, atRight }

  private final JComponent content;
  private final boolean hideOnClickOutside;
  private RelativePoint target;
  private boolean disposed;

  Balloon(JComponent content, boolean hideOnClickOutside) {
    this.content = content;
    this.hideOnClickOutside = hideOnClickOutside;
  }

  public JComponent getContent() { return content; }

  public RelativePoint getTarget() { return target; }

  public void show(RelativePoint target, Position preferredPosition) { this.target = target; }

  public void hide() { dispose(); }

  public boolean isDisposed() { return disposed; }

  @Override
  public void dispose() {
    disposed = true;
    target = null;
  }
}
