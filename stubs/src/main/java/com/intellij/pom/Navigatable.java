// Stand-in for the host's navigatable: something the IDE can navigate to.
package com.intellij.pom;

public interface Navigatable {
  default void navigate(boolean requestFocus) {}
  default boolean canNavigate() { return false; }
  default boolean canNavigateToSource() { return false; }
}
