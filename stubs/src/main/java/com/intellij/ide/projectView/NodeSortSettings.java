// Stand-in for the host's node sort settings of the project view.
package com.intellij.ide.projectView;

public interface NodeSortSettings {
  default boolean isFoldersAlwaysOnTop() { return true; }
}
