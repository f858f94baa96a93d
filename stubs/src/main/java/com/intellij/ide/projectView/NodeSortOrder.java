// Stand-in for the host's sort groups of project view nodes.
package com.intellij.ide.projectView;

public enum NodeSortOrder {
  FOLDER, UNSPECIFIED
}
