// Stand-in for the host's tool window content: a component shown under a tab name.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/**
 * A concrete class here, where the platform's Content is an interface implemented by its content
 * factory.
 */
public class Content implements Disposable {
  private JComponent component;
  private String displayName;
  private final boolean lockable;
  private boolean shouldDisposeContent = true;
  private boolean closeable = true;

  public Content(JComponent component, String displayName, boolean isLockable) {
    this.component = component;
    this.displayName = displayName;
    this.lockable = isLockable;
  }

  public JComponent getComponent() { return component; }
  public void setComponent(JComponent component) { this.component = component; }
  public String getDisplayName() { return displayName; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public boolean isLockable() { return lockable; }
  public boolean isCloseable() { return closeable; }
  public void setCloseable(boolean closeable) { this.closeable = closeable; }
  public boolean isShouldDisposeContent() { return shouldDisposeContent; }
  public void setShouldDisposeContent(boolean value) { shouldDisposeContent = value; }

  @Override
  public void dispose() {
    if (shouldDisposeContent && component instanceof Disposable) ((Disposable)component).dispose();
  }
}
