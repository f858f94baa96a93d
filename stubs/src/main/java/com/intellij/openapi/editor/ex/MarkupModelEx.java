// Stand-in for the host's extended markup model: adds a highlighter and lets the caller set it up before it is shown.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;

import java.util.function.Consumer;

public interface MarkupModelEx extends MarkupModel {
  RangeHighlighterEx addRangeHighlighterAndChangeAttributes(TextAttributesKey key, int startOffset, int endOffset, int layer,
                                                            HighlighterTargetArea targetArea, boolean isPersistent,
                                                            Consumer<? super RangeHighlighterEx> changeAttributesAction);
}
