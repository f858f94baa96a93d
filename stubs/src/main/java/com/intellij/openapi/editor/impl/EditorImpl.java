// Stand-in for the host's editor implementation: a document shown as plain text, with one caret over document offsets,
// a selection, and markup, folding and scrolling models that keep what is added; it paints nothing of its own.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.util.UserDataHolderBase;

/**
 * Shows its document read-only in a JTextArea, which a document listener refills on the event
 * queue after each change, and keeps one caret whose offset and selection shift with edits.
 * Offsets map to lines and pixels by counting lines and multiplying by a character width and line
 * height measured once from the plain font. The markup, folding and scrolling models store what
 * they are given for callers to read back, and nothing is painted from them. release() stops the
 * following and disposes the editor's disposable.
 */
public class EditorImpl extends UserDataHolderBase implements EditorEx {
  private final com.intellij.openapi.editor.Document document;
  private final com.intellij.openapi.project.Project project;
  private final com.intellij.openapi.editor.EditorKind kind;
  private final com.intellij.openapi.Disposable disposable = com.intellij.openapi.util.Disposer.newDisposable("EditorImpl");
  private final javax.swing.JTextArea contentComponent = new javax.swing.JTextArea();
  private final javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(contentComponent);
  private final EditorComponentImpl component = new EditorComponentImpl(this);
  /**
   * Fixed at construction: unlike the host's editor, neither setFontSize nor setColorsScheme
   * remeasures them, so pixel conversions keep the first font's metrics.
   */
  private final int charWidth;
  private final int lineHeight;
  private final CaretImpl caret = new CaretImpl();
  private final CaretModelImpl caretModel = new CaretModelImpl();
  private final MarkupModelImpl markupModel = new MarkupModelImpl();
  private final FoldingModelImpl foldingModel = new FoldingModelImpl();
  private final ScrollingModelImpl scrollingModel = new ScrollingModelImpl();
  private final SettingsImpl settings = new SettingsImpl();
  /**
   * Mouse listeners are kept, but no mouse event reaches them here, unlike the host's editor,
   * which calls them on clicks and presses in its content.
   */
  private final java.util.List<com.intellij.openapi.editor.event.EditorMouseListener> mouseListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final com.intellij.openapi.editor.ex.EditorGutterComponentEx gutter = new com.intellij.openapi.editor.ex.EditorGutterComponentEx() {
    private com.intellij.openapi.editor.LineNumberConverter converter;
    @Override public com.intellij.openapi.editor.Editor getEditor() { return EditorImpl.this; }
    @Override public void setLineNumberConverter(com.intellij.openapi.editor.LineNumberConverter converter) { this.converter = converter; }
  };
  private com.intellij.openapi.editor.colors.EditorColorsScheme colorsScheme =
    new com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl(com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme());
  private java.awt.Color backgroundColor;
  private int fontSize = -1;
  private volatile boolean disposed;
  private final com.intellij.openapi.editor.event.DocumentListener textFollower = new com.intellij.openapi.editor.event.DocumentListener() {
    @Override public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
      javax.swing.SwingUtilities.invokeLater(() -> { if (!disposed) contentComponent.setText(document.getText()); });
      caret.follow(event);
    }
  };

  public EditorImpl(com.intellij.openapi.editor.Document document, com.intellij.openapi.project.Project project, com.intellij.openapi.editor.EditorKind kind) {
    this.document = document;
    this.project = project;
    this.kind = kind;
    java.awt.Font font = colorsScheme.getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN);
    contentComponent.setFont(font);
    contentComponent.setEditable(false);
    contentComponent.setText(document.getText());
    java.awt.FontMetrics metrics = contentComponent.getFontMetrics(font);
    charWidth = Math.max(1, metrics.charWidth('m'));
    lineHeight = Math.max(1, metrics.getHeight());
    component.setLayout(new java.awt.BorderLayout());
    component.add(scrollPane, java.awt.BorderLayout.CENTER);
    document.addDocumentListener(textFollower);
    // the editor's component gives the actions invoked in it their editor and project
    com.intellij.ide.DataManager.registerDataProvider(component, id ->
      com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR.is(id) ? this : com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.is(id) ? project : null);
  }

  /** Ends the editor: it stops following its document and what was registered under it is disposed. */
  public void release() {
    if (disposed) return;
    disposed = true;
    document.removeDocumentListener(textFollower);
    com.intellij.openapi.util.Disposer.dispose(disposable);
  }

  @Override public com.intellij.openapi.editor.Document getDocument() { return document; }
  @Override public com.intellij.openapi.project.Project getProject() { return project; }
  @Override public com.intellij.openapi.editor.EditorKind getEditorKind() { return kind; }
  @Override public com.intellij.openapi.editor.CaretModel getCaretModel() { return caretModel; }
  @Override public com.intellij.openapi.editor.SelectionModel getSelectionModel() { return caretModel; }
  @Override public com.intellij.openapi.editor.EditorGutter getGutter() { return gutter; }
  @Override public com.intellij.openapi.editor.ex.EditorGutterComponentEx getGutterComponentEx() { return gutter; }
  @Override public javax.swing.JComponent getComponent() { return component; }
  @Override public javax.swing.JComponent getContentComponent() { return contentComponent; }
  @Override public javax.swing.JScrollPane getScrollPane() { return scrollPane; }
  @Override public boolean isDisposed() { return disposed; }
  @Override public com.intellij.openapi.Disposable getDisposable() { return disposable; }
  @Override public com.intellij.openapi.editor.ex.MarkupModelEx getMarkupModel() { return markupModel; }
  @Override public com.intellij.openapi.editor.ex.FoldingModelEx getFoldingModel() { return foldingModel; }
  @Override public com.intellij.openapi.editor.ScrollingModel getScrollingModel() { return scrollingModel; }
  @Override public com.intellij.openapi.editor.EditorSettings getSettings() { return settings; }
  @Override public com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() { return colorsScheme; }
  @Override public void setColorsScheme(com.intellij.openapi.editor.colors.EditorColorsScheme scheme) { colorsScheme = scheme; }
  @Override public java.awt.Color getBackgroundColor() { return backgroundColor != null ? backgroundColor : colorsScheme.getDefaultBackground(); }
  @Override public void setBackgroundColor(java.awt.Color color) { backgroundColor = color; }
  /**
   * The size is only stored for getFontSize; the content's font and the metrics stay as they were.
   */
  @Override public void setFontSize(int size) { fontSize = size; }
  @Override public com.intellij.openapi.vfs.VirtualFile getVirtualFile() { return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document); }
  @Override public void addEditorMouseListener(com.intellij.openapi.editor.event.EditorMouseListener listener, com.intellij.openapi.Disposable parentDisposable) {
    mouseListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> mouseListeners.remove(listener));
  }

  @Override public int getLineHeight() { return lineHeight; }
  @Override public com.intellij.openapi.editor.LogicalPosition offsetToLogicalPosition(int offset) {
    int clamped = Math.max(0, Math.min(offset, document.getTextLength()));
    int line = document.getLineCount() == 0 ? 0 : document.getLineNumber(clamped);
    int start = document.getLineCount() == 0 ? 0 : document.getLineStartOffset(line);
    return new com.intellij.openapi.editor.LogicalPosition(line, clamped - start);
  }
  @Override public int logicalPositionToOffset(com.intellij.openapi.editor.LogicalPosition pos) {
    if (document.getLineCount() == 0) return 0;
    if (pos.line >= document.getLineCount()) return document.getTextLength();
    int start = document.getLineStartOffset(Math.max(0, pos.line));
    return Math.min(start + Math.max(0, pos.column), document.getLineEndOffset(Math.max(0, pos.line)));
  }
  /**
   * Visual positions equal logical ones here: collapsed folds and soft wraps are not taken into
   * account, unlike the host's editor, where they shift visual lines and columns.
   */
  @Override public com.intellij.openapi.editor.VisualPosition offsetToVisualPosition(int offset) {
    com.intellij.openapi.editor.LogicalPosition pos = offsetToLogicalPosition(offset);
    return new com.intellij.openapi.editor.VisualPosition(pos.line, pos.column);
  }
  /**
   * The lean and soft-wrap flags are ignored.
   */
  @Override public com.intellij.openapi.editor.VisualPosition offsetToVisualPosition(int offset, boolean leanForward, boolean beforeSoftWrap) {
    return offsetToVisualPosition(offset);
  }
  @Override public java.awt.Point logicalPositionToXY(com.intellij.openapi.editor.LogicalPosition pos) { return new java.awt.Point(pos.column * charWidth, pos.line * lineHeight); }
  @Override public java.awt.Point offsetToXY(int offset) { return logicalPositionToXY(offsetToLogicalPosition(offset)); }
  @Override public int visualLineToY(int visualLine) { return visualLine * lineHeight; }
  @Override public com.intellij.openapi.editor.LogicalPosition xyToLogicalPosition(java.awt.Point p) {
    return new com.intellij.openapi.editor.LogicalPosition(Math.max(0, p.y / lineHeight), Math.max(0, p.x / charWidth));
  }
  @Override public com.intellij.openapi.editor.VisualPosition xyToVisualPosition(java.awt.Point p) {
    com.intellij.openapi.editor.LogicalPosition pos = xyToLogicalPosition(p);
    return new com.intellij.openapi.editor.VisualPosition(pos.line, pos.column);
  }
  private int visualToOffset(com.intellij.openapi.editor.VisualPosition pos) {
    return logicalPositionToOffset(new com.intellij.openapi.editor.LogicalPosition(pos.line, pos.column));
  }

  /** The one caret: an offset in the document and a selection around it. */
  private final class CaretImpl extends UserDataHolderBase implements com.intellij.openapi.editor.Caret {
    private int offset;
    private int selectionStart;
    private int selectionEnd;

    /** As the host's caret, its offsets keep to the text around them: after a change before them they move by its length. */
    void follow(com.intellij.openapi.editor.event.DocumentEvent event) {
      offset = follow(offset, event);
      selectionStart = follow(selectionStart, event);
      selectionEnd = follow(selectionEnd, event);
    }
    private int follow(int at, com.intellij.openapi.editor.event.DocumentEvent event) {
      if (at <= event.getOffset()) return Math.min(at, document.getTextLength());
      return at >= event.getOffset() + event.getOldLength() ? at + event.getNewLength() - event.getOldLength() : event.getOffset();
    }
    @Override public com.intellij.openapi.editor.Editor getEditor() { return EditorImpl.this; }
    @Override public com.intellij.openapi.editor.CaretModel getCaretModel() { return caretModel; }
    @Override public boolean isValid() { return !disposed; }
    @Override public int getOffset() { return offset; }
    @Override public com.intellij.openapi.editor.LogicalPosition getLogicalPosition() { return offsetToLogicalPosition(offset); }
    @Override public com.intellij.openapi.editor.VisualPosition getVisualPosition() { return offsetToVisualPosition(offset); }
    @Override public void moveToOffset(int offset) { this.offset = Math.max(0, Math.min(offset, document.getTextLength())); }
    @Override public void moveToLogicalPosition(com.intellij.openapi.editor.LogicalPosition pos) { moveToOffset(logicalPositionToOffset(pos)); }
    @Override public void moveToVisualPosition(com.intellij.openapi.editor.VisualPosition pos) { moveToOffset(visualToOffset(pos)); }
    @Override public void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean scrollToCaret) {
      int old = offset;
      com.intellij.openapi.editor.LogicalPosition pos = getLogicalPosition();
      moveToLogicalPosition(new com.intellij.openapi.editor.LogicalPosition(Math.max(0, pos.line + lineShift), Math.max(0, pos.column + columnShift)));
      if (withSelection) setSelection(Math.min(hasSelection() ? selectionStart : old, offset), Math.max(hasSelection() ? selectionEnd : old, offset));
      else removeSelection();
    }
    @Override public boolean hasSelection() { return selectionStart < selectionEnd; }
    @Override public int getSelectionStart() { return hasSelection() ? selectionStart : offset; }
    @Override public int getSelectionEnd() { return hasSelection() ? selectionEnd : offset; }
    @Override public String getSelectedText() { return hasSelection() ? document.getText().substring(selectionStart, selectionEnd) : null; }
    @Override public void setSelection(int startOffset, int endOffset) {
      int length = document.getTextLength();
      selectionStart = Math.max(0, Math.min(Math.min(startOffset, endOffset), length));
      selectionEnd = Math.max(0, Math.min(Math.max(startOffset, endOffset), length));
    }
    @Override public void removeSelection() { selectionStart = selectionEnd = offset; }
  }

  /** The carets of the editor: always the one caret; the selection model is the caret's selection. */
  private final class CaretModelImpl implements com.intellij.openapi.editor.CaretModel, com.intellij.openapi.editor.SelectionModel {
    /**
     * Caret listeners are stored but never called: moving the caret or changing the selection
     * fires no event here, unlike the host's caret model.
     */
    private final java.util.List<com.intellij.openapi.editor.event.CaretListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    @Override public com.intellij.openapi.editor.Caret getPrimaryCaret() { return caret; }
    @Override public com.intellij.openapi.editor.Caret getCurrentCaret() { return caret; }
    @Override public java.util.List<com.intellij.openapi.editor.Caret> getAllCarets() { return java.util.List.of(caret); }
    @Override public int getCaretCount() { return 1; }
    /**
     * The host's caret model supports multiple carets; this one reports false.
     */
    @Override public boolean supportsMultipleCarets() { return false; }
    @Override public int getOffset() { return caret.getOffset(); }
    @Override public com.intellij.openapi.editor.LogicalPosition getLogicalPosition() { return caret.getLogicalPosition(); }
    @Override public com.intellij.openapi.editor.VisualPosition getVisualPosition() { return caret.getVisualPosition(); }
    @Override public void moveToOffset(int offset) { caret.moveToOffset(offset); }
    @Override public void moveToLogicalPosition(com.intellij.openapi.editor.LogicalPosition pos) { caret.moveToLogicalPosition(pos); }
    @Override public void moveToVisualPosition(com.intellij.openapi.editor.VisualPosition pos) { caret.moveToVisualPosition(pos); }
    /** The stand-in editor has one caret, so no caret is added. */
    @Override public com.intellij.openapi.editor.Caret addCaret(com.intellij.openapi.editor.LogicalPosition pos, boolean makePrimary) { return null; }
    @Override public boolean removeCaret(com.intellij.openapi.editor.Caret c) { return false; }
    @Override public void removeSecondaryCarets() { }
    @Override public void runForEachCaret(com.intellij.openapi.editor.CaretAction action) { action.perform(caret); }
    @Override public void runBatchCaretOperation(Runnable runnable) { runnable.run(); }
    @Override public void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener) { listeners.add(listener); }
    @Override public void removeCaretListener(com.intellij.openapi.editor.event.CaretListener listener) { listeners.remove(listener); }
    @Override public int getSelectionStart() { return caret.getSelectionStart(); }
    @Override public int getSelectionEnd() { return caret.getSelectionEnd(); }
    @Override public boolean hasSelection() { return caret.hasSelection(); }
    @Override public String getSelectedText() { return caret.getSelectedText(); }
    @Override public void setSelection(int startOffset, int endOffset) { caret.setSelection(startOffset, endOffset); }
    @Override public void removeSelection() { caret.removeSelection(); }
  }

  /** A highlighter over fixed offsets, kept in the markup model until disposed. */
  private final class Highlighter implements com.intellij.openapi.editor.ex.RangeHighlighterEx {
    /**
     * The offsets never move with document edits, unlike the host's range highlighters, which
     * shift with the text around them.
     */
    private final int start, end, layer;
    private final com.intellij.openapi.editor.markup.TextAttributes attributes;
    private boolean valid = true;
    private com.intellij.openapi.editor.markup.LineMarkerRenderer lineMarkerRenderer;
    private com.intellij.openapi.editor.markup.LineSeparatorRenderer separatorRenderer;
    private com.intellij.openapi.editor.markup.SeparatorPlacement separatorPlacement;

    Highlighter(int start, int end, int layer, com.intellij.openapi.editor.markup.TextAttributes attributes) {
      this.start = start; this.end = end; this.layer = layer; this.attributes = attributes;
    }
    @Override public int getStartOffset() { return start; }
    @Override public int getEndOffset() { return end; }
    @Override public int getLayer() { return layer; }
    @Override public com.intellij.openapi.editor.markup.TextAttributes getTextAttributes() { return attributes; }
    @Override public boolean isValid() { return valid; }
    @Override public void dispose() { valid = false; markupModel.highlighters.remove(this); }
    @Override public com.intellij.openapi.editor.markup.LineMarkerRenderer getLineMarkerRenderer() { return lineMarkerRenderer; }
    @Override public void setLineMarkerRenderer(com.intellij.openapi.editor.markup.LineMarkerRenderer renderer) { lineMarkerRenderer = renderer; }
    @Override public com.intellij.openapi.editor.markup.LineSeparatorRenderer getLineSeparatorRenderer() { return separatorRenderer; }
    @Override public void setLineSeparatorRenderer(com.intellij.openapi.editor.markup.LineSeparatorRenderer renderer) { separatorRenderer = renderer; }
    @Override public com.intellij.openapi.editor.markup.SeparatorPlacement getLineSeparatorPlacement() { return separatorPlacement; }
    @Override public void setLineSeparatorPlacement(com.intellij.openapi.editor.markup.SeparatorPlacement placement) { separatorPlacement = placement; }
  }

  private final class MarkupModelImpl implements com.intellij.openapi.editor.ex.MarkupModelEx {
    final java.util.List<Highlighter> highlighters = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Highlighter add(int start, int end, int layer, com.intellij.openapi.editor.markup.TextAttributes attributes) {
      Highlighter highlighter = new Highlighter(start, end, layer, attributes);
      highlighters.add(highlighter);
      return highlighter;
    }
    /**
     * The target area is ignored, so a whole-line highlighter covers only its offsets here.
     */
    @Override public com.intellij.openapi.editor.markup.RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
        com.intellij.openapi.editor.markup.TextAttributes attributes, com.intellij.openapi.editor.markup.HighlighterTargetArea area) {
      return add(startOffset, endOffset, layer, attributes);
    }
    @Override public com.intellij.openapi.editor.markup.RangeHighlighter addRangeHighlighter(com.intellij.openapi.editor.colors.TextAttributesKey key,
        int startOffset, int endOffset, int layer, com.intellij.openapi.editor.markup.HighlighterTargetArea area) {
      return add(startOffset, endOffset, layer, key == null ? null : colorsScheme.getAttributes(key));
    }
    /**
     * isPersistent is ignored; the action runs once on the new highlighter before it is returned,
     * with no change event.
     */
    @Override public com.intellij.openapi.editor.ex.RangeHighlighterEx addRangeHighlighterAndChangeAttributes(com.intellij.openapi.editor.colors.TextAttributesKey key,
        int startOffset, int endOffset, int layer, com.intellij.openapi.editor.markup.HighlighterTargetArea targetArea, boolean isPersistent,
        java.util.function.Consumer<? super com.intellij.openapi.editor.ex.RangeHighlighterEx> changeAttributesAction) {
      Highlighter highlighter = add(startOffset, endOffset, layer, key == null ? null : colorsScheme.getAttributes(key));
      if (changeAttributesAction != null) changeAttributesAction.accept(highlighter);
      return highlighter;
    }
    @Override public com.intellij.openapi.editor.markup.RangeHighlighter[] getAllHighlighters() {
      return highlighters.toArray(new com.intellij.openapi.editor.markup.RangeHighlighter[0]);
    }
  }

  /** A fold region over fixed offsets, kept in the folding model until removed. */
  private class Region extends UserDataHolderBase implements com.intellij.openapi.editor.FoldRegion {
    private final int start, end;
    private final String placeholder;
    private final boolean neverExpands;
    private boolean expanded = true;
    boolean valid = true;

    Region(int start, int end, String placeholder, boolean neverExpands) {
      this.start = start; this.end = end; this.placeholder = placeholder; this.neverExpands = neverExpands;
      expanded = !neverExpands;
    }
    @Override public int getStartOffset() { return start; }
    @Override public int getEndOffset() { return end; }
    @Override public String getPlaceholderText() { return placeholder; }
    @Override public boolean isExpanded() { return expanded; }
    /**
     * Folding listeners are not told of the change, unlike the host, which reports fold state
     * changes to them.
     */
    @Override public void setExpanded(boolean expanded) { if (!neverExpands) this.expanded = expanded; }
    @Override public boolean shouldNeverExpand() { return neverExpands; }
    @Override public boolean isValid() { return valid; }
  }

  private final class CustomRegion extends Region implements com.intellij.openapi.editor.CustomFoldRegion {
    private final com.intellij.openapi.editor.CustomFoldRegionRenderer renderer;
    CustomRegion(int start, int end, com.intellij.openapi.editor.CustomFoldRegionRenderer renderer) { super(start, end, "", true); this.renderer = renderer; }
    @Override public com.intellij.openapi.editor.Editor getEditor() { return EditorImpl.this; }
    @Override public com.intellij.openapi.editor.CustomFoldRegionRenderer getRenderer() { return renderer; }
  }

  private final class FoldingModelImpl implements com.intellij.openapi.editor.ex.FoldingModelEx {
    private final java.util.List<Region> regions = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<com.intellij.openapi.editor.ex.FoldingListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    private boolean overlaps(int start, int end) {
      for (Region region : regions) {
        boolean nested = (start <= region.getStartOffset() && region.getEndOffset() <= end) || (region.getStartOffset() <= start && end <= region.getEndOffset());
        if (!nested && start < region.getEndOffset() && region.getStartOffset() < end) return true;
      }
      return false;
    }
    private <R extends Region> R add(R region) {
      if (region.getStartOffset() >= region.getEndOffset() || overlaps(region.getStartOffset(), region.getEndOffset())) return null;
      regions.add(region);
      return region;
    }
    @Override public com.intellij.openapi.editor.FoldRegion addFoldRegion(int startOffset, int endOffset, String placeholderText) {
      return add(new Region(startOffset, endOffset, placeholderText, false));
    }
    /**
     * The folding group is ignored.
     */
    @Override public com.intellij.openapi.editor.FoldRegion createFoldRegion(int startOffset, int endOffset, String placeholder, com.intellij.openapi.editor.FoldingGroup group, boolean neverExpands) {
      return add(new Region(startOffset, endOffset, placeholder, neverExpands));
    }
    @Override public com.intellij.openapi.editor.CustomFoldRegion addCustomLinesFolding(int startLine, int endLine, com.intellij.openapi.editor.CustomFoldRegionRenderer renderer) {
      return add(new CustomRegion(document.getLineStartOffset(startLine), document.getLineEndOffset(endLine), renderer));
    }
    @Override public void removeFoldRegion(com.intellij.openapi.editor.FoldRegion region) {
      if (region instanceof Region r && regions.remove(r)) { r.valid = false; r.dispose(); }
    }
    @Override public com.intellij.openapi.editor.FoldRegion[] getAllFoldRegions() { return regions.toArray(new com.intellij.openapi.editor.FoldRegion[0]); }
    @Override public com.intellij.openapi.editor.FoldRegion getCollapsedRegionAtOffset(int offset) {
      for (Region region : regions) {
        if (!region.isExpanded() && region.getStartOffset() <= offset && offset < region.getEndOffset()) return region;
      }
      return null;
    }
    /**
     * Only the end of processing is reported; the caret flags of the overloads below are ignored,
     * so the caret is never moved out of a collapsed region.
     */
    @Override public void runBatchFoldingOperation(Runnable operation) {
      operation.run();
      listeners.forEach(com.intellij.openapi.editor.ex.FoldingListener::onFoldProcessingEnd);
    }
    @Override public void runBatchFoldingOperation(Runnable operation, boolean moveCaretFromCollapsedRegion) { runBatchFoldingOperation(operation); }
    @Override public void runBatchFoldingOperation(Runnable operation, boolean allowMovingCaret, boolean keepRelativeCaretPosition) { runBatchFoldingOperation(operation); }
    @Override public void addListener(com.intellij.openapi.editor.ex.FoldingListener listener, com.intellij.openapi.Disposable parentDisposable) {
      listeners.add(listener);
      com.intellij.openapi.util.Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }
  }

  /** The view's offsets in pixels; the stand-in view is the content component's scroll pane. */
  private final class ScrollingModelImpl implements com.intellij.openapi.editor.ScrollingModel {
    /**
     * The offsets are only recorded: the scroll pane's viewport does not move, unlike the host's
     * scrolling model.
     */
    private int horizontal, vertical;
    /**
     * The scroll type is ignored; the position's pixel point becomes the scroll offsets, as if
     * scrolled to the view's top-left corner.
     */
    @Override public void scrollTo(com.intellij.openapi.editor.LogicalPosition pos, com.intellij.openapi.editor.ScrollType scrollType) {
      java.awt.Point p = logicalPositionToXY(pos);
      scroll(p.x, p.y);
    }
    @Override public void scrollToCaret(com.intellij.openapi.editor.ScrollType scrollType) { scrollTo(caret.getLogicalPosition(), scrollType); }
    @Override public void scroll(int horizontalOffset, int verticalOffset) { horizontal = Math.max(0, horizontalOffset); vertical = Math.max(0, verticalOffset); }
    @Override public int getHorizontalScrollOffset() { return horizontal; }
  }

  private static final class SettingsImpl implements com.intellij.openapi.editor.EditorSettings {
    private boolean caretRowShown = true, intentionBulb = true, lineNumbersAfterIcons, lineNumbersShown = true, inplaceRename = true,
      softWraps, additionalPage = true, foldingOutline = true, lineMarkerArea = true, rightMargin = true;
    private int verticalScrollOffset = 1;
    @Override public boolean isCaretRowShown() { return caretRowShown; }
    @Override public void setCaretRowShown(boolean value) { caretRowShown = value; }
    @Override public boolean isShowIntentionBulb() { return intentionBulb; }
    @Override public void setShowIntentionBulb(boolean value) { intentionBulb = value; }
    @Override public boolean isLineNumbersAfterIcons() { return lineNumbersAfterIcons; }
    @Override public void setLineNumbersAfterIcons(boolean value) { lineNumbersAfterIcons = value; }
    @Override public boolean isLineNumbersShown() { return lineNumbersShown; }
    @Override public void setLineNumbersShown(boolean value) { lineNumbersShown = value; }
    @Override public boolean isVariableInplaceRenameEnabled() { return inplaceRename; }
    @Override public void setVariableInplaceRenameEnabled(boolean value) { inplaceRename = value; }
    @Override public boolean isUseSoftWraps() { return softWraps; }
    @Override public void setUseSoftWraps(boolean value) { softWraps = value; }
    @Override public boolean isAdditionalPageAtBottom() { return additionalPage; }
    @Override public void setAdditionalPageAtBottom(boolean value) { additionalPage = value; }
    @Override public boolean isFoldingOutlineShown() { return foldingOutline; }
    @Override public void setFoldingOutlineShown(boolean value) { foldingOutline = value; }
    @Override public boolean isLineMarkerAreaShown() { return lineMarkerArea; }
    @Override public void setLineMarkerAreaShown(boolean value) { lineMarkerArea = value; }
    @Override public boolean isRightMarginShown() { return rightMargin; }
    @Override public void setRightMarginShown(boolean value) { rightMargin = value; }
    @Override public int getVerticalScrollOffset() { return verticalScrollOffset; }
    @Override public void setVerticalScrollOffset(int value) { verticalScrollOffset = value; }
  }

  public static final com.intellij.openapi.util.Key<Boolean> DISABLE_CARET_POSITION_KEEPING = com.intellij.openapi.util.Key.create("editor.disable.caret.position.keeping");
  private String contextMenuGroupId = "EditorPopupMenu";
  private boolean caretEnabled = true;

  public void setCaretEnabled(boolean enabled) { caretEnabled = enabled; }
  public boolean isCaretEnabled() { return caretEnabled; }

  public String getContextMenuGroupId() { return contextMenuGroupId; }
  public void setContextMenuGroupId(String groupId) { contextMenuGroupId = groupId; }

  private final SoftWrapModelImpl softWrapModel = new SoftWrapModelImpl();
  public SoftWrapModelImpl getSoftWrapModel() { return softWrapModel; }

  /**
   * Popup handlers are kept for callers to read; no right-click invokes them here, unlike the
   * host's editor.
   */
  private final java.util.List<ContextMenuPopupHandler> contextMenuPopupHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();
  public void installPopupHandler(ContextMenuPopupHandler handler) { contextMenuPopupHandlers.add(handler); }
  public void uninstallPopupHandler(ContextMenuPopupHandler handler) { contextMenuPopupHandlers.remove(handler); }
  public java.util.List<ContextMenuPopupHandler> getPopupHandlers() { return java.util.List.copyOf(contextMenuPopupHandlers); }

  private volatile boolean viewer;
  @Override public boolean isViewer() { return viewer; }
  public void setViewer(boolean isViewer) { viewer = isViewer; }

  /** The ascent of the editor's plain font, in pixels. */
  public int getAscent() {
    java.awt.Font font = getColorsScheme().getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN);
    return getComponent().getFontMetrics(font).getAscent();
  }
  /** The size of the scheme's plain editor font. */
  /** A scheme that follows [customGlobalScheme], or this editor's own when null. */
  public com.intellij.openapi.editor.colors.EditorColorsScheme createBoundColorSchemeDelegate(com.intellij.openapi.editor.colors.EditorColorsScheme customGlobalScheme) {
    // Returns the scheme itself rather than a delegate, unlike the host's editor, which wraps it;
    // a change made through the result here alters the given scheme or the editor's own.
    return customGlobalScheme != null ? customGlobalScheme : getColorsScheme();
  }
  public int getFontSize() { return fontSize > 0 ? fontSize : getColorsScheme().getFont(com.intellij.openapi.editor.colors.EditorFontType.PLAIN).getSize(); }
}
