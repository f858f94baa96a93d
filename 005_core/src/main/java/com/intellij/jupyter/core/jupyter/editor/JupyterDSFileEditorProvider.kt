/*
 * Builds notebook editors on top of the platform text editor and saves notebook view state next to
 * the text editor's own state. createJupyterFileEditor creates a text editor under a read action,
 * wraps it, and restyles the underlying EditorEx. If restyling throws, the wrapper is disposed
 * before the error propagates. readState and writeState round-trip a "jupyter" XML child that
 * holds collapsed section ordinals, per-cell output layout and the scroll position, and they hand
 * everything else to the text editor provider. CustomEditorColorsScheme lets the default
 * background follow the notebook appearance while other colors come from the wrapped scheme.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorState.CellState
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorState.OutputState
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorState.OutputsState
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.visualization.ui.NotebookPositionKeeper.Position
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.impl.DelegateColorScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.awt.Dimension
import org.jdom.Element

class JupyterDSFileEditorProvider : JupyterFileEditorProvider() {
  override fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor {
    // The text editor is created for the backing file (file.file), not for the notebook virtual
    // file, and this happens inside a read action.
    val textEditor = ReadAction.compute<TextEditor, RuntimeException> {
      getTextEditorProvider().createEditor(project, file.file) as TextEditor
    }

    val jupyterFileEditor = JupyterFileEditor.createJupyterFileEditor(project, textEditor)
    try {
      customizeNotebookTextEditor(jupyterFileEditor)
      return jupyterFileEditor
    }
    catch (e: Throwable) {
      // A disposal failure is attached as suppressed to the original throwable, so callers still
      // see the first cause.
      val suppressed = runCatching { Disposer.dispose(jupyterFileEditor) }.exceptionOrNull()
      if (suppressed != null) e.addSuppressed(suppressed)
      throw e
    }
  }

  private fun getTextEditorProvider(): TextEditorProvider = TextEditorProvider.getInstance()

  override fun readState(sourceElement: Element,
                         project: Project,
                         file: VirtualFile): FileEditorState {
    val textEditorState = getTextEditorProvider().readState(sourceElement, project, file)
    val collapsedSections = sourceElement.getChild("jupyter")
      ?.getChild("collapsedSections")
      ?.getChildren("section")
      ?.map { it.getAttribute("cellOrdinal").value.toInt() } ?: emptyList()
    // Each cell element becomes a CellState in document order, and a cell without an "outputs"
    // child gets null outputs. Missing flags fall back to defaults: scrollingEnabled becomes true,
    // and resized, collapsed and maximized become false.
    val cellStates = sourceElement.getChild("jupyter")
      ?.getChild("cells")
      ?.getChildren("cell")
      ?.map { cellElement ->
        CellState(
          cellElement.getChild("outputs")?.let { outputsElement ->
            OutputsState(
              scrollingEnabled = outputsElement.getAttribute("scrollingEnabled")?.value?.toBoolean() ?: true,
              items = outputsElement.getChildren("output").map {
                // A size is kept only when both attributes exist. For example, width="400" with no
                // height gives a null size.
                val size = it.getAttribute("width")?.let { width ->
                  val height = it.getAttribute("height")
                  if (height != null) Dimension(width.intValue, height.intValue) else null
                }
                OutputState(
                  size = size,
                  resized = it.getAttribute("resized")?.value?.toBoolean() ?: false,
                  collapsed = it.getAttribute("collapsed")?.value?.toBoolean() ?: false,
                  maximized = it.getAttribute("maximized")?.value?.toBoolean() ?: false
                )
              }
            )
          }
        )
      } ?: emptyList()
    val position = sourceElement.getChild("jupyter")
      ?.getChild("position")
      ?.let {
        // the offsets are stored on the "position" element by writeState
        val topLeftCornerOffset = it.getAttribute("topLeftCornerOffset")?.value?.trim()?.toIntOrNull()
        val viewportShift = it.getAttribute("viewportShift")?.value?.trim()?.toIntOrNull()
        // Both offsets must parse as integers after trimming, otherwise the position is null, so a
        // partial record restores no position.
        if (topLeftCornerOffset != null && viewportShift != null) Position(topLeftCornerOffset, viewportShift) else null
      }
    return JupyterEditorState(textEditorState, collapsedSections, cellStates, position)
  }

  override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
    // A state from another provider writes nothing at all, not even the text editor part.
    if (state !is JupyterEditorState) return
    getTextEditorProvider().writeState(state.textEditorState, project, targetElement)

    val jupyterElement = Element("jupyter")
    // The collapsedSections element is left out when the list is empty, and readState maps that
    // absence back to an empty list.
    if (state.collapsedSections.isNotEmpty()) {
      jupyterElement.addContent(Element("collapsedSections").apply {
        state.collapsedSections.forEach {
          addContent(Element("section").apply { setAttribute("cellOrdinal", it.toString()) })
        }
      })
    }
    jupyterElement.addContent(Element("cells").apply {
      state.cellStates.forEach { cell ->
        addContent(Element("cell").apply {
          // Every cell gets an outputs element even when cell.outputs is null. Such a cell
          // therefore reads back as an OutputsState with scrolling enabled and no items, rather
          // than as null.
          addContent(Element("outputs").apply {
            setAttribute("scrollingEnabled", (cell.outputs?.scrollingEnabled ?: true).toString())
            cell.outputs?.items?.forEach { item ->
              addContent(Element("output").apply {
                // Width and height are written together or not at all, which matches readState's
                // need for both.
                item.size?.let {
                  setAttribute("width", it.width.toString())
                  setAttribute("height", it.height.toString())
                }
                setAttribute("resized", item.resized.toString())
                setAttribute("collapsed", item.collapsed.toString())
                setAttribute("maximized", item.maximized.toString())
              })
            }
          })
        })
      }
    })
    state.position?.let {
      jupyterElement.addContent(Element("position").apply {
        setAttribute("topLeftCornerOffset", it.topLeftCornerOffset.toString())
        setAttribute("viewportShift", it.viewportShift.toString())
      })
    }
    // The jupyter element is appended to the same target element after the text editor provider
    // has written its content.
    targetElement.addContent(jupyterElement)
  }

  private fun customizeNotebookTextEditor(textEditor: TextEditor) {
    (textEditor.editor as EditorEx).apply {
      settings.isVariableInplaceRenameEnabled = true
      settings.isUseSoftWraps = true
      settings.isAdditionalPageAtBottom = true
      settings.isRightMarginShown = false
      settings.verticalScrollOffset = 0

      // The wrapping scheme is installed before any color change, so the later setColor calls and
      // background updates go through it.
      colorsScheme.let { scheme ->
        val myGlobalScheme = CustomEditorColorsScheme(scheme)
        colorsScheme = myGlobalScheme
        colorsScheme.setColor(EditorColors.RIGHT_MARGIN_COLOR, null)
        // bind receives textEditor, which ties each appearance subscription to this editor.
        NotebookUtil.getNotebookAppearance(this).caretRowBackgroundColor.bind(textEditor) { color ->
          colorsScheme.setColor(EditorColors.CARET_ROW_COLOR, color)
        }
        // The component background and the scheme's default background are set together, so
        // painting that reads either one sees the same color.
        NotebookUtil.getNotebookAppearance(this).editorBackgroundColor.bind(textEditor) { color ->
          setBackgroundColor(color)
          myGlobalScheme.backgroundColor = color
        }
      }
    }

    service<SelectClickedCellEventDispatcher>().ensureInstalled()
    textEditor.editor.caretModel.addCaretListener(FocusEditorComponentCaretListener)
  }

  private class CustomEditorColorsScheme(delegate: EditorColorsScheme) : DelegateColorScheme(delegate) {
    /**
     * This starts as the delegate's default background and is replaced whenever the
     * editorBackgroundColor binding fires.
     */
    var backgroundColor: Color = delegate.defaultBackground

    override fun getDefaultBackground(): Color {
      return backgroundColor
    }
  }
}
