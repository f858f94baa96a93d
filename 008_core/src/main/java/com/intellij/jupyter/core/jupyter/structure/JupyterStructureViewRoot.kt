/*
 * Builds the notebook's structure tree from headings by walking the cells in document order.
 * Markdown headings become elements, and so does any code cell whose first line starts with "# "
 * when the setting allows it. A stack of open parents nests the elements by level. Each code cell
 * is attached to the nearest open heading, so its execution status marks that heading. The stack
 * is shared state between the steps of one getChildren call and is reset at the start of each
 * call. Each element and interval pair is also registered in the model.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.editor.markdown.Heading
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.helper.toJupyterCellType
import com.intellij.navigation.ItemPresentation
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.ProgressStatus
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

internal class JupyterStructureViewRoot(
  private val psiFile: JupyterFile,
  private val model: JupyterStructureViewModel,
) : StructureViewTreeElement {
  /**
   * One parser instance is reused for every markdown cell.
   */
  private val mdParser = MarkdownParser(GFMFlavourDescriptor())
  private val rootPresentation = JupyterStructureItemPresentation(psiFile.name, null, null, locationPriority = 0)
  /**
   * Holds the chain of currently open headings, with levels strictly increasing from bottom to
   * top.
   */
  private val parentStack = mutableListOf<JupyterStructureViewCellElement>()

  private val settingsInstance = JupyterDSSettings.getInstance()

  override fun getChildren(): Array<TreeElement> {
    val rootChildren = mutableListOf<JupyterStructureViewCellElement>()
    // Without this reset, a rebuild would nest its first headings under elements left over from
    // the previous build.
    parentStack.clear()
    if (!NotebookCellLines.hasSupport(psiFile.fileDocument)) return emptyArray()
    // Headings are handled before the code-cell step, so a code cell that produced its own heading
    // becomes its own closest heading.
    NotebookCellLines.get(psiFile.fileDocument).intervals.forEach { cell ->
      getHeadingInfo(cell).forEach { headingInfo ->
        handleHeading(cell, headingInfo, rootChildren)
      }
      if (cell.type.toJupyterCellType() == JupyterCellType.CODE) handleCodeCell(cell)
    }
    return rootChildren.toTypedArray<TreeElement>()
  }

  private fun handleHeading(cell: NotebookCellLines.Interval, headingInfo: Heading, rootChildren: MutableList<JupyterStructureViewCellElement>) {
    val element = JupyterStructureViewCellElement(
      cell,
      headingInfo.header,
      headingInfo.level,
      null,
      model
    )

    // climb "up" the hierarchy while the last parent is not of a higher level than the new heading
    while (parentStack.isNotEmpty() && parentStack.last().level >= headingInfo.level) {
      // Example: with stack levels [1, 2, 3], a new level-2 heading pops 3 and 2 and becomes a
      // child of the level-1 heading.
      parentStack.removeAt(parentStack.size - 1)
    }

    // in case we still have a parent stack, the last parent becomes the parent of the new heading
    if (parentStack.isNotEmpty()) {
      parentStack.last().addChild(element)
    }
    else {
      rootChildren.add(element)
    }
    model.setIntervalToComponent(cell, element)
    parentStack.add(element)
  }

  private fun handleCodeCell(cell: NotebookCellLines.Interval) {
    // Code cells that appear before any heading are neither shown nor registered.
    val closestHeading: JupyterStructureViewCellElement = parentStack.lastOrNull() ?: return
    closestHeading.associateInterval(cell)
    model.setIntervalToComponent(cell, closestHeading)

    // Several code cells under one heading may each mark it; NOT_STARTED leaves it unmarked.
    val cellStatus = model.getCellStatus(cell.ordinal)

    when (cellStatus) {
      ProgressStatus.RUNNING -> closestHeading.markAsExecuting()

      ProgressStatus.QUEUED -> closestHeading.markAsQueued()

      ProgressStatus.STOPPED_ERROR -> closestHeading.markAsError()

      else -> {}
    }
  }

  private fun getHeadingInfo(cell: NotebookCellLines.Interval): List<Heading> {
    val cellType = cell.type.toJupyterCellType()
    return when (cellType) {
      JupyterCellType.CODE -> listOfNotNull(extractCodeHeadingInfo(cell))

      JupyterCellType.MARKDOWN -> extractMarkdownHeadingInfo(cell)

      else -> emptyList()
    }
  }

  private fun extractMarkdownHeadingInfo(cell: NotebookCellLines.Interval): List<Heading> {
    val type = IElementType("ROOT")
    // The ROOT element type only names the top node of the parse tree.
    val parsedTree = mdParser.parse(type, cell.getContentText(psiFile.fileDocument))

    val headings = mutableListOf<Heading>()

    // Recurses through every node, so headings nested inside other blocks are collected too, in
    // document order.
    fun processNode(node: ASTNode) {
      if (isHeading(node)) {
        val title = extractTextContent(node, cell)
        headings.add(Heading(level = getHeadingLevel(node), header = title))
      }
      node.children.forEach { processNode(it) }
    }

    processNode(parsedTree)
    return headings
  }

  private fun extractCodeHeadingInfo(cell: NotebookCellLines.Interval): Heading? {
    if (!settingsInstance.showPythonCellsInStructure) return null

    val source = cell.getContentText(psiFile.fileDocument)
    // The line is trimmed before the prefix check, so indentation is allowed but a bare "# " trims
    // to "#" and gives no heading. Example: ordinal 4 with "# Load data" yields "5. Load data".
    val firstLine = source.lines().firstOrNull()?.trim() ?: return null

    return if (firstLine.startsWith(CODE_CELL_HEADING_PREFIX)) {
      // Level 7 sits below every markdown level, so code-cell headings nest under the nearest
      // markdown heading. Consecutive code-cell headings pop each other and become siblings.
      Heading(
        level = CODE_CELL_HEADING_LEVEL,
        header = "${cell.ordinal + 1}. ${firstLine.removePrefix(CODE_CELL_HEADING_PREFIX).trim()}"
      )
    }
    else {
      null
    }
  }

  private fun extractTextContent(node: ASTNode, cell: NotebookCellLines.Interval): String {
    // Drops the heading's marker children, such as the hash sequence or setext underline, and then
    // joins the text of the remaining leaves.
    val texts = node.children
      .filter { it.type.name != "ATX_HEADER" && it.type.name != "SETEXT_1" && it.type.name != "SETEXT_2" }
      .flatMap { collectTextNodes(it) }
      .joinToString("") { it.getTextInNode(cell.getContentText(psiFile.fileDocument)) }
    // Example: leaf text " Intro  <b>part</b>" becomes "Intro part" after tag removal, whitespace
    // collapsing and trimming.
    return texts.replace(HTML_TAG_REGEX, "")
      .replace(MULTI_SPACE_REGEX, " ")
      .trim()
  }

  private fun collectTextNodes(node: ASTNode): List<ASTNode> =
    if (node.children.isEmpty()) listOf(node)
    else node.children.flatMap { collectTextNodes(it) }

  private fun isHeading(node: ASTNode): Boolean = node.type in headingTypes

  /**
   * Callers check isHeading first, so the error branch is not reached from processNode.
   */
  private fun getHeadingLevel(node: ASTNode): Int = headingTypes[node.type] ?: error("Node is not a heading")

  /**
   * ATX and setext headings share levels 1 and 2, so both styles nest against each other
   * consistently.
   */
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

  override fun getPresentation(): ItemPresentation = rootPresentation

  override fun getValue(): Any = psiFile.name

  companion object {
    private const val CODE_CELL_HEADING_LEVEL = 7
    private const val CODE_CELL_HEADING_PREFIX = "# "
    private val HTML_TAG_REGEX = "<[^>]*>".toRegex()
    private val MULTI_SPACE_REGEX = "\\s+".toRegex()
  }
}
