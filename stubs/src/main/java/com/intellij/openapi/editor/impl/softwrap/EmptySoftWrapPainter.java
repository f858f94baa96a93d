// Stand-in for the host's soft-wrap painter that paints no soft-wrap signs.
package com.intellij.openapi.editor.impl.softwrap;

public final class EmptySoftWrapPainter implements SoftWrapPainter {
  public static final EmptySoftWrapPainter INSTANCE = new EmptySoftWrapPainter();

  private EmptySoftWrapPainter() { }
}
