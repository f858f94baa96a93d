// Stand-in for the host's placement of a highlighter's separator line: above or below its lines.
package com.intellij.openapi.editor.markup;

public enum SeparatorPlacement { TOP, BOTTOM }
