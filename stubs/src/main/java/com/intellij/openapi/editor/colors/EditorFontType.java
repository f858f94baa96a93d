// Stand-in for the host's editor font styles (in java.awt.Font style order, the console's after the editor's).
package com.intellij.openapi.editor.colors;

public enum EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC, CONSOLE_PLAIN, CONSOLE_BOLD, CONSOLE_ITALIC, CONSOLE_BOLD_ITALIC }
