// Stand-in for the host's line breakpoint: its type, file and line, and the highlighter that marks its line.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

public class XLineBreakpointImpl<P extends XBreakpointProperties> implements XLineBreakpoint<P> {
  private RangeHighlighter highlighter;
  private final XLineBreakpointType<P> type;
  private final String fileUrl;
  private final int line;
  private final P properties;
  private boolean enabled = true;

  public XLineBreakpointImpl(XLineBreakpointType<P> type, String fileUrl, int line, P properties) {
    this.type = type;
    this.fileUrl = fileUrl;
    this.line = line;
    this.properties = properties;
  }

  /** The highlighter of the breakpoint's line, or null while it is not shown. */
  public RangeHighlighter getHighlighter() { return highlighter; }

  /** Forgets the highlighter, so the line is marked again when the breakpoint is next shown. */
  public void updateUI() { highlighter = null; }

  @Override
  public boolean isEnabled() { return enabled; }

  @Override
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public XBreakpointType<?, P> getType() { return type; }

  @Override
  public P getProperties() { return properties; }

  @Override
  public XSourcePosition getSourcePosition() { return XSourcePositionImpl.create(VirtualFileManager.getInstance().findFileByUrl(fileUrl), line); }

  @Override
  public int getLine() { return line; }

  @Override
  public String getFileUrl() { return fileUrl; }

  /**
   * Returns the URL unchanged here; IntelliJ gives a readable file path.
   */
  @Override
  public String getPresentableFilePath() { return fileUrl; }

  /**
   * Always false here; IntelliJ keeps a temporary flag per breakpoint.
   */
  @Override
  public boolean isTemporary() { return false; }
}
