// Stand-in for the host's listener of changes to a notebook editor's inlays.
package com.intellij.notebooks.visualization;

public interface InlaysChangedListener {
  void inlaysChanged();
}
