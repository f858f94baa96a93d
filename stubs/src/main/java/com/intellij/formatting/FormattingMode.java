// Stand-in for the host's formatting modes.
package com.intellij.formatting;

public enum FormattingMode { REFORMAT, ADJUST_INDENT, ADJUST_INDENT_ON_ENTER }
