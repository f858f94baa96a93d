// Stand-in for the host's editor font styles (in java.awt.Font style order).
package com.intellij.openapi.editor.colors;

public enum EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC }
