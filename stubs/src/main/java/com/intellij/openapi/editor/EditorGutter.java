// Stand-in for the host's editor gutter: the strip left of the text.
package com.intellij.openapi.editor;

public interface EditorGutter {
  com.intellij.openapi.actionSystem.DataKey<EditorGutter> KEY = com.intellij.openapi.actionSystem.DataKey.create("EditorGutter");
  void setLineNumberConverter(LineNumberConverter converter);
}
