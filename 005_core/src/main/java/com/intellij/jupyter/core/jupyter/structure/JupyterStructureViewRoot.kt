/*
 * Builds the structure-view tree of a Jupyter notebook by walking its cell intervals in document
 * order and turning headings into nested elements. Headings come from Markdown and HTML h1–h6 in
 * markdown cells, from text/markdown display outputs of code cells and, if settings allow, from
 * the first non-blank line of code cells. Each heading is nested under the nearest earlier heading
 * of a lower level using a stack of open parents, and code cells attach their run status to the
 * element that is on top of that stack. The stack and the heading counters are instance state that
 * getChildren resets, so calls must not overlap.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getContentText
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

/**
 * Root element of the tree; its children are rebuilt from the document on every getChildren call.
 */
class JupyterStructureViewRoot(
  private val psiFile: JupyterFile,
  private val model: JupyterStructureViewModel,
) : StructureViewTreeElement {
  private val mdParser = MarkdownParser(GFMFlavourDescriptor())
  private val rootPresentation = JupyterStructureItemPresentation(psiFile.name, null, null, 0)
  /**
   * Chain of open parents whose levels strictly rise from bottom to top, because addToStructure
   * pops every entry at or above the new level before pushing.
   */
  private val parentStack = mutableListOf<JupyterStructureViewCellElement>()
  private val settings = JupyterSettings.getInstance()
  /**
   * Running count for each heading level, shared by all cells in one pass, so numbering continues
   * from cell to cell.
   */
  private val headingNumbers = LinkedHashMap<Int, Int>()

  companion object {
    // Deeper than any Markdown level (1–6), so a code entry nests under the nearest heading, and
    // the next code entry pops it and becomes its sibling.
    private const val CODE_CELL_HEADING_LEVEL = 7
    private const val CODE_CELL_HEADING_PREFIX = "# "
    private const val MAX_LABEL_LENGTH = 50
    private const val TRUNCATION_SUFFIX = "..."

    private val HTML_TAG_REGEX = Regex("<[^>]*>")
    private val MULTI_SPACE_REGEX = Regex("\\s+")
    private val headingTypes = mapOf(
      MarkdownElementTypes.ATX_1 to 1,
      MarkdownElementTypes.ATX_2 to 2,
      MarkdownElementTypes.ATX_3 to 3,
      MarkdownElementTypes.ATX_4 to 4,
      MarkdownElementTypes.ATX_5 to 5,
      MarkdownElementTypes.ATX_6 to 6,
      MarkdownElementTypes.SETEXT_1 to 1,
      MarkdownElementTypes.SETEXT_2 to 2,
    )
  }

  override fun getChildren(): Array<TreeElement> {
    if (!NotebookCellLines.hasSupport(psiFile.fileDocument)) return emptyArray()

    val intervals = NotebookCellLines.get(psiFile.fileDocument).intervals
    val rootChildren = mutableListOf<TreeElement>()
    // Without this reset, a repeated call would attach new elements to stale parents and keep
    // counting from old numbers.
    parentStack.clear()
    headingNumbers.clear()

    intervals.forEach { cell ->
      extractCellTitles(cell)
        .forEach { titleInfo ->
          addToStructure(cell, titleInfo, rootChildren)
        }

      // Привязываем кодовую ячейку к последнему элементу структуры
      if (cell.type.toJupyterCellType() == JupyterCellType.CODE) {
        // Runs after the cell's own titles are added, so a code cell that got its own entry
        // attaches to itself. Otherwise it attaches to the latest heading, and before any heading
        // it attaches to nothing.
        handleCodeCellStatus(cell)
      }
    }
    return rootChildren.toTypedArray()
  }

  private fun extractCellTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    val result = when (cell.type.toJupyterCellType()) {
      JupyterCellType.CODE -> {
        // The code entry comes first. Output headings (levels 1–6) then pop it off the stack, so
        // they never nest under it.
        extractCodeCellTitles(cell) + extractMarkdownOutputTitles(cell)
      }

      JupyterCellType.MARKDOWN -> {
        extractMarkdownCellTitles(cell)
      }

      else -> emptyList()
    }
    return result
  }

  private fun extractCodeCellTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    if (!settings.showPythonCellsInStructure) {
      return emptyList()
    }

    val content = psiFile.fileDocument.getContentText(cell)
    // A blank code cell yields no entry in any mode.
    val firstNonEmptyLine = content.lineSequence().firstOrNull { it.isNotBlank() } ?: return emptyList()
    val hasCodeHeading = firstNonEmptyLine.startsWith(CODE_CELL_HEADING_PREFIX)

    val shouldAddCell = when (settings.showPythonCellsInStructureMode) {
      JupyterStructureShowPythonCellsMode.ALL -> true
      JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT -> hasCodeHeading
      else -> false
    }

    if (!shouldAddCell) {
      return emptyList()
    }

    // Обрезаем заголовок до первых MAX_LABEL_LENGTH символов
    val headingText = if (hasCodeHeading) {
      firstNonEmptyLine.removePrefix(CODE_CELL_HEADING_PREFIX).trim()
    }
    else {
      firstNonEmptyLine
    }
    // A 60-character heading becomes its first 50 characters plus "...", 53 in all.
    val heading = if (headingText.length > MAX_LABEL_LENGTH) {
      headingText.take(MAX_LABEL_LENGTH) + TRUNCATION_SUFFIX
    }
    else {
      headingText
    }

    // Фиксированный уровень заголовка для кодовых ячеек
    // Добавляем номер ячейки к заголовку
    val cellLabel = "${cell.ordinal + 1}. $heading"
    // Ordinal is zero-based: a cell at ordinal 2 starting "# Load data" is labelled "3. Load
    // data". Code labels skip withHeadingNumber.
    return listOf(JupyterCellTitleInfo(CODE_CELL_HEADING_LEVEL, cellLabel, JupyterCellType.CODE, hasCodeHeading))
  }


  private fun extractMarkdownCellTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    val text = psiFile.fileDocument.getContentText(cell).toString()
    return extractMarkdownTitlesFromMarkdownText(text)
  }

  private fun extractMarkdownOutputTitles(cell: NotebookCellLines.Interval): List<JupyterCellTitleInfo> {
    val jupyterCell = cell.toJupyterCell(psiFile) ?: return emptyList()
    // Only display-data outputs carrying text/markdown count, and their headings keep output
    // order.
    return jupyterCell.outputs?.outputs?.mapIndexedNotNull { idx, out ->
      (out as? JupyterDisplayDataOutput)?.data?.getAsString(MimeType.TEXT_MARKDOWN.mimeType)?.let { idx to it }
    }
           ?.flatMap { extractMarkdownTitlesFromMarkdownText(it.second) }
           .orEmpty()
  }

  /**
   * Maps each match's character range to its level and title. The backreference makes the closing
   * tag's level match the opening one, the lazy group stops at the first such closing tag, and
   * titles may span lines. For example, "<h2 class=x>A <b>B</b></h2>" gives (2, "A B").
   */
  private fun findHtmlHeaders(text: String): Map<IntRange, Pair<Int, String>> {
    val headers = mutableMapOf<IntRange, Pair<Int, String>>()
    // Ищем все HTML-заголовки
    val htmlHeaderRegex = Regex("<h([1-6])\\s*[^>]*>(.*?)</h\\1>", RegexOption.DOT_MATCHES_ALL)

    for (match in htmlHeaderRegex.findAll(text)) {
      val level = match.groupValues[1].toIntOrNull() ?: continue
      if (level !in 1..6) continue

      val cleanTitle = match.groupValues[2].replace(HTML_TAG_REGEX, "").trim()
      headers[match.range] = level to cleanTitle
    }
    return headers
  }

  private fun extractMarkdownTitlesFromMarkdownText(text: String): List<JupyterCellTitleInfo> {
    // The parse tree's offsets index into the same text the HTML ranges were found in, which lets
    // the walk compare them.
    val parsedTree = mdParser.parse(IElementType("ROOT"), text, false)
    val titles = mutableListOf<JupyterCellTitleInfo>()

    // Ищем HTML-заголовки
    val htmlHeaders = findHtmlHeaders(text).toMutableMap()

    // Ищем заголовки в Markdown
    fun walk(node: ASTNode) {
      // Проверяем, есть ли HTML-заголовки внутри текущего узла
      val matchingHeaders = htmlHeaders.filter { (range, _) ->
        range.first >= node.startOffset &&
        range.last <= node.endOffset &&
        !node.children.any { child ->
          range.first >= child.startOffset &&
          range.last <= child.endOffset
        }
      }

      // A HTML heading is emitted at the deepest node that holds its whole range while none of the
      // node's children do, which places it among the Markdown headings in tree order.
      matchingHeaders.forEach { (range, info) ->
        val (level, title) = info
        titles += JupyterCellTitleInfo(level, title.withHeadingNumber(level), JupyterCellType.MARKDOWN)
        // Removal keeps the final pass from emitting it a second time.
        htmlHeaders.remove(range) // Удаляем обработанный заголовок
      }

      if (node.isMarkdownHeading()) {
        val title = node.extractNodeText(text)
        val level = node.getMarkdownTitleLevel()
        titles += JupyterCellTitleInfo(level, title.withHeadingNumber(level), JupyterCellType.MARKDOWN)
      }

      // Children are visited in source order, so the headings come out in document order.
      node.children.forEach(::walk)
    }

    walk(parsedTree)

    // Добавляем оставшиеся HTML-заголовки
    htmlHeaders.values.forEach { (level, title) ->
      titles += JupyterCellTitleInfo(level, title.withHeadingNumber(level), JupyterCellType.MARKDOWN)
    }

    // HTML headings that no node matched were appended after all others, so they can appear out of
    // document order.
    return titles
  }

  /**
   * Example: with stack levels [1, 2, 7], a new level-2 title pops 7 and 2, becomes a child of the
   * level-1 element, and leaves the stack as [1, 2].
   */
  private fun addToStructure(
    cell: NotebookCellLines.Interval,
    titleInfo: JupyterCellTitleInfo,
    rootChildren: MutableList<TreeElement>,
  ) {
    val element = JupyterStructureViewCellElement(
      cell,
      titleInfo.title,
      titleInfo.level,
      null,
      model,
      titleInfo.cellType,
    )

    // Убираем элементы стека, уровень которых не меньше текущего
    while (parentStack.isNotEmpty() && parentStack.last().level >= titleInfo.level) {
      parentStack.removeAt(parentStack.lastIndex)
    }

    if (parentStack.isNotEmpty()) {
      parentStack.last().addChild(element)
    }
    else {
      rootChildren.add(element)
    }

    // Records which element stands for the cell, for use by the model.
    model.setIntervalToComponent(cell, element)
    parentStack.add(element)
  }

  private fun handleCodeCellStatus(cell: NotebookCellLines.Interval) {
    // The top of the stack is the element the cell is shown under. Its status is refreshed from
    // the model using the cell's ordinal.
    parentStack.lastOrNull()?.let { element ->
      element.associateInterval(cell)
      model.setIntervalToComponent(cell, element)
      element.updateStatus(model.getCellStatus(cell.ordinal))
    }
  }

  /**
   * Skips children whose type name is ATX_HEADER, SETEXT_1 or SETEXT_2, joins the source text of
   * the remaining leaves, strips tags, collapses whitespace and trims. For example, "## Intro
   * <i>part</i>" gives "Intro part".
   */
  private fun ASTNode.extractNodeText(contentText: String): String =
    children
      .filterNot { it.type.name == "ATX_HEADER" || it.type.name == "SETEXT_1" || it.type.name == "SETEXT_2" }
      .flatMap { it.collectTextNodes() }
      .joinToString("") { it.getTextInNode(contentText).toString() }
      .replace(HTML_TAG_REGEX, "")
      .replace(MULTI_SPACE_REGEX, " ")
      .trim()

  /**
   * Headings h1, h2, h2, h1, h3 get "1. ", "1.1. ", "1.2. ", "2. " and "2.1.1. ". A new h1 clears
   * the deeper counts, and the missing level 2 under the h3 is filled with 1.
   */
  private fun String.withHeadingNumber(level: Int): String {
    if (!settings.showHeadingNumbersInStructure) {
      return this
    }

    // Очищаем номера для уровней ниже текущего
    headingNumbers.keys.filter { it > level }.forEach { headingNumbers.remove(it) }

    // Увеличиваем номер для текущего уровня
    headingNumbers[level] = (headingNumbers[level] ?: 0) + 1

    // Устанавливаем номера для всех родительских уровней
    for (i in 1 until level) {
      if (!headingNumbers.containsKey(i)) {
        headingNumbers[i] = 1
      }
    }

    // Формируем номер для всех уровней от 1 до текущего
    val number = (1..level).joinToString(".") { headingNumbers[it]?.toString() ?: "0" } + ". "

    return number + this
  }

  /**
   * Returns the leaves in left-to-right order, so joining them rebuilds the text in reading order.
   */
  private fun ASTNode.collectTextNodes(): List<ASTNode> =
    if (children.isEmpty()) listOf(this) else children.flatMap { it.collectTextNodes() }

  private fun ASTNode.isMarkdownHeading() = type in headingTypes

  /**
   * Only called after isMarkdownHeading has returned true.
   */
  private fun ASTNode.getMarkdownTitleLevel() =
    headingTypes[type] ?: error("Node is not a heading")

  /**
   * The root shows the file name, with no location text or icon.
   */
  override fun getPresentation(): ItemPresentation = rootPresentation
  override fun getValue(): Any = psiFile.name
}
