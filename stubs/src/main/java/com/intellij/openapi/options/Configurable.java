// Stand-in for the host's settings page: the name it is listed under.
package com.intellij.openapi.options;

public interface Configurable {
  String getDisplayName();

  /** Marks a page whose component is shown without a scroll pane around it. */
  interface NoScroll {}
}
