// Stand-in for the host's validation result: a message, optionally only a warning, about a component.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public final class ValidationInfo {
  public final String message;
  public final JComponent component;
  public boolean warning;
  public boolean okEnabled;

  public ValidationInfo(String message, JComponent component) {
    this.message = message;
    this.component = component;
  }

  public ValidationInfo(String message) { this(message, null); }

  public ValidationInfo asWarning() { warning = true; return this; }
  public ValidationInfo withOKEnabled() { okEnabled = true; return this; }
}
