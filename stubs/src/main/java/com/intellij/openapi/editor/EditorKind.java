// Stand-in for the host's kinds of editors.
package com.intellij.openapi.editor;

public enum EditorKind { UNTYPED, MAIN_EDITOR, DIFF, CONSOLE, PREVIEW }
