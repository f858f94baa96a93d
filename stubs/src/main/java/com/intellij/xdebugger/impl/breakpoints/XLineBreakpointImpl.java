// Stand-in for the host's line breakpoint: its type, and the highlighter that marks its line.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

public abstract class XLineBreakpointImpl<P extends XBreakpointProperties> implements XLineBreakpoint<P> {
  private RangeHighlighter highlighter;

  /** The highlighter of the breakpoint's line, or null while it is not shown. */
  public RangeHighlighter getHighlighter() { return highlighter; }

  /** Forgets the highlighter, so the line is marked again when the breakpoint is next shown. */
  public void updateUI() { highlighter = null; }
}
