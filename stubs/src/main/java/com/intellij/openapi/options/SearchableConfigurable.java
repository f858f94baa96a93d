// Stand-in for the host's settings page with an id, a help topic and search: its component, modified state, apply, reset and cancel.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface SearchableConfigurable extends Configurable {
  String getId();

  default String getHelpTopic() { return null; }

  /** What to do to show the place that matches a search option; null for nothing. */
  default Runnable enableSearch(String option) { return null; }

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {}

  default void cancel() {}

  default void disposeUIResources() {}
}
