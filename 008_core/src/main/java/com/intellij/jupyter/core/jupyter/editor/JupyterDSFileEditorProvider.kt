/*
 * Builds the notebook editor for a backed notebook file and stores its view state as XML.
 * createJupyterFileEditor makes a plain text editor under a read action and wraps it. It then
 * applies settings, colors and listeners, and disposes the wrapper if that setup throws. readState
 * and writeState hand the text part to the platform text editor provider. They keep collapsed
 * section ordinals and per-cell output scrolling under a "jupyter" child, so both must use the
 * same element and attribute names.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import org.jdom.Element

/**
 * The editor provider for the jupyter extension on DS
 * It is responsible for creating a special notebook text editor as well as serializing the editor state
 */
class JupyterDSFileEditorProvider : JupyterFileEditorProvider() {
  override fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor {
    // Create the text editor.
    val textEditor = ReadAction.compute<TextEditor, RuntimeException> {
      getTextEditorProvider().createEditor(project, file.file) as TextEditor
    }

    // Wrap it in the jupyter-editor.
    val newEditor = JupyterFileEditor.createJupyterFileEditor(project, textEditor)

    // Customize the text-editor if necessary.
    try {
      // The wrapper returned above is cast to TextEditor, and customization works on the wrapper
      // rather than the inner textEditor.
      customizeNotebookTextEditor(newEditor as TextEditor)
      return newEditor
    }
    catch (throwable: Throwable) {
      // An exception happen. Release resources and propage the exception.
      runCatching { Disposer.dispose(newEditor) }.exceptionOrNull()?.let { throwable.addSuppressed(it) }
      throw throwable
    }
  }

  private fun getTextEditorProvider(): TextEditorProvider = TextEditorProvider.getInstance()

  override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState {
    val textEditorState = getTextEditorProvider().readState(sourceElement, project, file)

    // A missing element at any level gives an empty list, but each section present must carry an
    // integer cellOrdinal attribute.
    val collapsedSections = sourceElement
      .getChild("jupyter")
      ?.getChild("collapsedSections")
      ?.getChildren("section")
      ?.map { it.getAttribute("cellOrdinal").value.toInt() } ?: emptyList()

    val cellStates = sourceElement
      .getChild("jupyter")
      ?.getChild("cells")
      ?.getChildren("cell")
      ?.map {
        val outputsElement = it.getChild("outputs")

        // A cell without an outputs element gets a null state. An outputs element without
        // scrollingEnabled defaults to true, which matches the default in writeState; for example,
        // scrollingEnabled="false" gives OutputsState(false).
        val state =
          if (outputsElement != null) JupyterEditorState.OutputsState(scrollingEnabled = outputsElement.getAttribute("scrollingEnabled")?.value?.toBoolean() ?: true)
          else null

        JupyterEditorState.CellState(state)
      } ?: emptyList()

    return JupyterEditorState(
      textEditorState = textEditorState,
      collapsedSections = collapsedSections,
      cellStates = cellStates,
    )
  }

  override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
    // State of any other type is ignored and nothing is written.
    state as? JupyterEditorState ?: return

    getTextEditorProvider().writeState(state.textEditorState, project, targetElement)

    val jupyterElement = Element("jupyter")

    // When there are no collapsed sections the element is left out, and readState then reads an
    // empty list.
    if (state.collapsedSections.isNotEmpty()) {
      val e = Element("collapsedSections")

      for (it in state.collapsedSections) {
        val sectionElement = Element("section")
        sectionElement.setAttribute("cellOrdinal", it.toString())
        e.addContent(sectionElement)
      }

      jupyterElement.addContent(e)
    }

    val cellsElement = Element("cells")
    for (cell in state.cellStates) {
      val cellElement = Element("cell")

      // Every cell gets an outputs element even when its outputs state is null, so a null state
      // reads back as OutputsState(scrollingEnabled = true).
      val outputsElement = Element("outputs")

      outputsElement.setAttribute("scrollingEnabled", (cell.outputs?.scrollingEnabled ?: true).toString())

      cellElement.addContent(outputsElement)

      cellsElement.addContent(cellElement)
    }

    jupyterElement.addContent(cellsElement)

    targetElement.addContent(jupyterElement)
  }

  private fun customizeNotebookTextEditor(textEditor: TextEditor) {
    val editor = textEditor.editor as EditorEx

    val settings = editor.settings
    settings.setVariableInplaceRenameEnabled(true)
    settings.setUseSoftWraps(true)
    settings.setAdditionalPageAtBottom(true)
    settings.setRightMarginShown(false)
    settings.setVerticalScrollOffset(0)

    val colorsScheme = editor.colorsScheme
    // The wrapper lets the background be overridden while attribute lookups still go to the
    // original scheme.
    val scheme = CustomEditorColorsScheme(colorsScheme)
    editor.setColorsScheme(scheme)
    // setColor is not overridden, so this call and the caret row color below are forwarded to the
    // delegate scheme.
    editor.colorsScheme.setColor(EditorColors.RIGHT_MARGIN_COLOR, null)

    // The caret row color follows the notebook appearance and may be null.
    NotebookUtil.getNotebookAppearance(editor).caretRowBackgroundColor.bind(textEditor) { color: Color? ->
      editor.colorsScheme.setColor(EditorColors.CARET_ROW_COLOR, color)
    }
    // The background is set on both the editor and the scheme, so getDefaultBackground reports the
    // same color the editor paints.
    NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.bind(textEditor) { color: Color ->
      editor.backgroundColor = color
      scheme.backgroundColor = color
    }

    service<SelectClickedCellEventDispatcher>().ensureInstalled()

    editor.caretModel.addCaretListener(FocusEditorComponentCaretListener)
  }

  // Color scheme whose default background can be changed without touching the delegate scheme.
  private class CustomEditorColorsScheme(private val delegate: EditorColorsScheme) : EditorColorsScheme by delegate {
    /**
     * This is captured once from the delegate at construction; later changes to the delegate's
     * default background are not seen here.
     */
    var backgroundColor: Color = delegate.getDefaultBackground()

    override fun getAttributes(key: TextAttributesKey?, useDefaults: Boolean): TextAttributes? = delegate.getAttributes(key, useDefaults)

    override fun getDefaultBackground(): Color = backgroundColor
  }
}
