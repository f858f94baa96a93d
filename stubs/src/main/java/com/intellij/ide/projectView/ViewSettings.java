// Stand-in for the host's project view settings handed to tree nodes.
package com.intellij.ide.projectView;

public interface ViewSettings extends NodeSortSettings {
  ViewSettings DEFAULT = new ViewSettings() {};
}
