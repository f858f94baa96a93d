// Stand-in for the host's gutter mark painter that also says where in the gutter it paints.
package com.intellij.openapi.editor.markup;

public interface LineMarkerRendererEx extends LineMarkerRenderer {
  enum Position { RIGHT, LEFT, CUSTOM }

  Position getPosition();
}
