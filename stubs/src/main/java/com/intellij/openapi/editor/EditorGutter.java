// Stand-in for the host's editor gutter: the strip left of the text.
package com.intellij.openapi.editor;

public interface EditorGutter {
  void setLineNumberConverter(LineNumberConverter converter);
}
