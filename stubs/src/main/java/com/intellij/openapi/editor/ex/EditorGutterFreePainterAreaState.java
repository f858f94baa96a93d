// Stand-in for the host's visibility of a gutter's free painting area.
package com.intellij.openapi.editor.ex;

public enum EditorGutterFreePainterAreaState { SHOW, HIDE, ON_DEMAND }
