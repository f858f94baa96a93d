/*
 * Shows, as a toolbar button, which file or table feeds a Jupyter cell's data input, and opens a
 * popup to pick another source. update() sets the button text and tooltip from the cell's metadata
 * and tags the presentation with a state value. createCustomComponent() listens for that tag to
 * refresh the small "file"/"table" label next to the button. actionPerformed() builds the popup
 * from every contributor's files and tables, and goes straight to attaching a new file when there
 * are none.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.Insets
import java.io.File
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import org.jetbrains.annotations.Nls

internal class JupyterDataInputSelectPopupAction(
  private val editor: Editor,
  private val cell: JupyterCell,
) : DumbAwareAction(), CustomComponentAction {

  companion object {
    /**
     * Holds "FILE", "TABLE" or "NOTHING"; the listener in createCustomComponent matches change
     * events on this key's string form to refresh the label.
     */
    private val IS_FILE_OR_TABLE_SET: Key<String> = Key.create("IS_FILE_OR_TABLE_SET")

    /**
     * Removes the excess middle segments of the path, replacing them with `...`.
     * The resulting string will have a maximum length of [maxLength], unless the first and last segments alone exceed it.
     * The first and last segments will always be preserved.
     *
     * @param maxLength maximum length of resulting string.
     * @param sep separator char, taken from [File.separatorChar] by default.
     * @return same string shortened to at most [maxLength] characters where possible.
     * @throws IllegalArgumentException if [maxLength] < 4.
     *
     * @example
     * ```
     * "/first/second/third/fourth/filename".trimPath(34) // => "/first/second/third/.../filename"
     *
     * "/very/long/path/file".trimPath(15) // => "/very/.../file"
     *
     * "/first/second".trimPath(20) // => "/first/second"
     *
     * "/very/very/very/very/very/very/very/long/path/file".trimPath(6) // => "/very/.../file"
     * ```
     */

    @Suppress("SameParameterValue")
    @NlsSafe
    fun String.trimPath(maxLength: Int, sep: Char = File.separatorChar): String {
      // Three characters for "..." plus at least one kept character.
      require(maxLength >= 4) { "maxLength must be >= 4" }

      if (length <= maxLength) return this

      val sepStr = sep.toString()
      val ellipsis = "..."

      // Empty tokens are dropped, so leading, trailing or doubled separators never count as
      // segments.
      val tokens = split(sep).filter { it.isNotEmpty() }
      // A single segment is cut and suffixed, e.g. "abcdefgh".trimPath(6) gives "abc...".
      if (tokens.size < 2) return take(maxLength - ellipsis.length) + ellipsis

      val prefix = if (startsWith(sep)) sepStr else ""

      val first = tokens.first()
      val last = tokens.last()

      // Length of prefix, first, "/.../" and last; for "/very/long/path/file" this is 1+4+1+3+1+4
      // = 14.
      val baseLen = run {
        prefix.length + first.length + sepStr.length + ellipsis.length + sepStr.length + last.length
      }

      // When even the minimal form is too long it is returned anyway, so the result can exceed
      // maxLength.
      if (baseLen > maxLength) {
        return "$prefix$first$sepStr$ellipsis$sepStr$last"
      }

      val middle = mutableListOf<String>()
      var currentLen = baseLen

      // Middle segments are kept greedily from the left, stopping at the first that does not fit;
      // with maxLength 15, "long" would add 5 to 14, giving "/very/.../file".
      for (m in tokens.subList(1, tokens.size - 1)) {
        val addLen = sepStr.length + m.length
        if (currentLen + addLen > maxLength) break
        middle.add(m)
        currentLen += addLen
      }

      val middleSection = if (middle.isNotEmpty()) {
        sepStr + middle.joinToString(separator = sepStr)
      }
      else {
        ""
      }

      // currentLen already equals the final length, so it is used as the exact capacity.
      return buildString(currentLen) {
        append(prefix)
        append(first)
        append(middleSection)
        append(sepStr)
        append(ellipsis)
        append(sepStr)
        append(last)
      }
    }
  }

  init {
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
    }
  }

  override fun update(e: AnActionEvent) {
    // A file path wins over table metadata; with neither, a placeholder prompt is shown.
    val filePath = cell.dataInputMetadata?.presentableFilePath
    if (filePath != null) {
      // Separators are converted first because trimPath splits on File.separatorChar; mnemonics
      // are escaped so characters such as '_' display literally, while the tooltip keeps the raw
      // path.
      e.presentation.text = FileUtil.toSystemDependentName(StringUtil.escapeMnemonics(filePath)).trimPath(maxLength = 100)
      e.presentation.putClientProperty(IS_FILE_OR_TABLE_SET, "FILE")
      e.presentation.putClientProperty(ActionUtil.TOOLTIP_TEXT, filePath)
    }
    else if (cell.hasTableMetadata) {
      val project = e.project
      val tableName = cell.dataInputTableMetadata?.tableName
      e.presentation.text = StringUtil.escapeMnemonics(tableName ?: "")
      e.presentation.putClientProperty(IS_FILE_OR_TABLE_SET, "TABLE")
      val uniqueId = cell.dataInputTableMetadata?.dataSourceUniqueId
      var tooltip = tableName
      if (project != null && uniqueId != null) {
        // The first contributor that names the data source is used; otherwise the tooltip stays
        // the plain table name.
        val sourceName = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.firstNotNullOfOrNull {
          it.getNameOfDataSource(project, uniqueId)
        }
        if (sourceName != null) {
          // Text chunks are escaped by HtmlChunk, so table and source names cannot inject markup
          // into the tooltip.
          tooltip = HtmlBuilder().apply {
            append(HtmlChunk.text(JupyterBundle.message("jupyter.data.input.toolbar.table")).wrapWith("strong"))
            append(HtmlChunk.nbsp())
            append(HtmlChunk.text(tableName ?: ""))
            append(HtmlChunk.br())
            append(HtmlChunk.text(JupyterBundle.message("jupyter.data.input.toolbar.source")).wrapWith("strong"))
            append(HtmlChunk.nbsp())
            append(HtmlChunk.text(sourceName))
          }.toString()
        }
      }
      e.presentation.putClientProperty(ActionUtil.TOOLTIP_TEXT, tooltip)
    }
    else {
      e.presentation.text = JupyterBundle.message("jupyter.data.input.toolbar.dnd.text.no.file")
      e.presentation.putClientProperty(IS_FILE_OR_TABLE_SET, "NOTHING")
      e.presentation.putClientProperty(ActionUtil.TOOLTIP_TEXT, JupyterBundle.message("jupyter.data.input.toolbar.dnd.text.no.file"))
    }
  }


  override fun actionPerformed(e: AnActionEvent) {
    // Without the custom component the popup has no anchor, so the action does nothing.
    val component = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) ?: return
    val project = e.project ?: return
    val dataContext = e.dataContext
    // A null popup means no contributor offered files or tables, so the attach-new-file flow runs
    // directly.
    val popup = createPopup(dataContext, project) ?: run {
      JupyterAttachNewFileAction.attachNewFile(project, editor, cell)
      return
    }

    popup.showUnderneathOf(component)
  }


  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    // The tooltip comes from the client property set in update(), and the down arrow signals that
    // clicking opens a popup.
    val openFileButton = object : ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {

      override fun getInsets(): Insets = JBInsets.emptyInsets()

      override fun shallPaintDownArrow(): Boolean = true

      override fun getToolTipText(): String? {
        return presentation.getClientProperty(ActionUtil.TOOLTIP_TEXT)
      }
    }.apply {
      horizontalTextAlignment = SwingConstants.LEFT
      font = JBFont.small()
    }

    // Same choice as in the listener below, applied once for the initial state.
    val text = if (cell.dataInputMetadata?.presentableFilePath != null) {
      JupyterBundle.message("jupyter.data.input.toolbar.file")
    } else {
      JupyterBundle.message("jupyter.data.input.toolbar.table")
    }

    val textLabel = createLabel(text, openFileButton.font).apply {
      // Hidden in the "NOTHING" state, where the button text alone prompts for input.
      isVisible = cell.dataInputMetadata?.presentableFilePath != null || cell.hasTableMetadata
    }

    // Re-reads the cell's metadata rather than the property value, so label and button text follow
    // the same rule as update().
    presentation.addPropertyChangeListener {
      if (it.propertyName == IS_FILE_OR_TABLE_SET.toString()) {
        textLabel.text = if (cell.dataInputMetadata?.presentableFilePath != null) {
          JupyterBundle.message("jupyter.data.input.toolbar.file")
        }
        else {
          JupyterBundle.message("jupyter.data.input.toolbar.table")
        }
        textLabel.isVisible = cell.dataInputMetadata?.presentableFilePath != null || cell.hasTableMetadata
      }
    }

    // With default GridBag constraints, the label and the button sit side by side in one centred
    // row.
    return JPanel(GridBagLayout()).apply {
      add(textLabel)
      add(openFileButton)
    }
  }

  private fun createLabel(@Nls text: String, font: Font): JLabel {
    return JLabel(text).apply {
      this.font = font
      foreground = UIUtil.getLabelInfoForeground()
      border = JBUI.Borders.emptyLeft(2)
    }
  }

  private fun createPopup(
    dataContext: DataContext,
    project: Project,
  ): JBPopup? {
    val actionGroup = DefaultActionGroup()
    // Files and tables are gathered from every registered contributor, in extension order.
    val files = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.flatMap { it.getFiles(project) }
    val tables = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.flatMap {
      it.getTables(project)
    }

    // Returning null tells actionPerformed to fall back to attaching a new file.
    if (files.isEmpty() && tables.isEmpty()) {
      return null
    }

    if (files.isNotEmpty()) {
      actionGroup.add(Separator.create(JupyterBundle.message("jupyter.data.input.toolbar.text.files")))

      files.forEach { file ->
        actionGroup.add(InputCellFileAction(file, editor, cell))
      }
    }

    if (tables.isNotEmpty()) {
      // One separator heading per connection name; groupBy keeps the order in which each
      // connection first appears.
      tables.groupBy { it.connectionName }.forEach { (connectionName, tables) ->
        actionGroup.add(Separator.create(connectionName))
        tables.forEach { table ->
          actionGroup.add(InputCellTableAction(table, cell, editor))
        }
      }
    }

    // The attach-new-file entry always closes the list, after a plain separator.
    actionGroup.add(Separator.getInstance())
    actionGroup.add(JupyterAttachNewFileAction(editor, cell))

    // Preselects the file item matching the cell's current path, or a table item whose cell equals
    // this cell.
    val preselectCondition = Condition<AnAction> {
      when {
        it is InputCellFileAction && it.presentableFilePath == cell.dataInputMetadata?.presentableFilePath -> true
        it is InputCellTableAction && it.cell == cell -> true
        else -> false
      }
    }

    // No title, speed search enabled, disabled actions shown, no row limit (-1), and the preselect
    // condition above.
    return JBPopupFactory.getInstance().createActionGroupPopup(null,
                                                               actionGroup,
                                                               dataContext,
                                                               JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                                                               true,
                                                               null,
                                                               -1,
                                                               preselectCondition,
                                                               null
    )
  }


  /**
   * update() reads cell metadata and contributor data on the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
