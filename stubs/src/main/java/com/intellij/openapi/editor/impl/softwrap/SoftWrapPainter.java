// Stand-in for the host's painter of soft-wrap signs in an editor.
package com.intellij.openapi.editor.impl.softwrap;

public interface SoftWrapPainter {
}
