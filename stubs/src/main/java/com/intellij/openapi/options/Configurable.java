// Stand-in for the host's settings page: the name it is listed under, its component, modified state, apply, reset and cancel.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {}

  default void cancel() {}

  default void disposeUIResources() {}

  /** Marks a page whose component is shown without a scroll pane around it. */
  interface NoScroll {}
}
