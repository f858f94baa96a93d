// Stand-in for the host's parts of an editor that a mouse event can hit.
package com.intellij.openapi.editor.event;

public enum EditorMouseEventArea { EDITING_AREA, LINE_NUMBERS_AREA, ANNOTATIONS_AREA, LINE_MARKERS_AREA, FOLDING_OUTLINE_AREA }
