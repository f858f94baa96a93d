// Stand-in for the host's listener of an editor's visible area (scrolling, resizing).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

@FunctionalInterface
public interface VisibleAreaListener extends EventListener {
  void visibleAreaChanged(VisibleAreaEvent e);
}
