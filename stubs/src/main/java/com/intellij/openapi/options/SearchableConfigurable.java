// Stand-in for the host's settings page with an id, a help topic and search.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
  String getId();

  default String getHelpTopic() { return null; }

  /** What to do to show the place that matches a search option; null for nothing. */
  default Runnable enableSearch(String option) { return null; }
}
