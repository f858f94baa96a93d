// Stand-in for the host's color keys of code insight (line markers, separators).
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface CodeInsightColors {
  ColorKey METHOD_SEPARATORS_COLOR = ColorKey.createColorKey("METHOD_SEPARATORS_COLOR", Color.GRAY);
}
