// Stand-in for the host's manager of line breakpoints by document; the stand-in host keeps no line breakpoints.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.editor.Document;
import java.util.Collection;
import java.util.List;

public class XLineBreakpointManager {
  /** The line breakpoints set in the document. */
  public Collection<XLineBreakpointImpl<?>> getDocumentBreakpoints(Document document) { return List.of(); }
}
