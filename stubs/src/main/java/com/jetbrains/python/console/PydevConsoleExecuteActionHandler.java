// Stand-in for the Python plug-in's console execute handler helpers.
package com.jetbrains.python.console;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;

public final class PydevConsoleExecuteActionHandler {
  private PydevConsoleExecuteActionHandler() { }

  /** Deletes the marker's range from the document. */
  public static void deleteString(Document document, RangeMarker marker) {
    if (marker.getStartOffset() < marker.getEndOffset()) document.deleteString(marker.getStartOffset(), marker.getEndOffset());
  }
}
