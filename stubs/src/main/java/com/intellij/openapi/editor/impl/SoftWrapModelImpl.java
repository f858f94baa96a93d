// Stand-in for the host's soft-wrap model of an editor: holds the painter of soft-wrap signs.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.impl.softwrap.SoftWrapPainter;

public class SoftWrapModelImpl {
  private SoftWrapPainter painter;

  public void setSoftWrapPainter(SoftWrapPainter painter) { this.painter = painter; }
}
