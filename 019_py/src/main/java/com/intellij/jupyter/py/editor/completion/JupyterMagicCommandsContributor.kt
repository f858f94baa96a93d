/*
 * Offers IPython magic command names as basic completion inside Jupyter notebook cells. The
 * provider registered in init stops early unless the editor has Jupyter initialized, the file is a
 * backed notebook, a cell lies at the caret, and createPrefix accepts the element under the caret.
 * Line magics matching the prefix are always added. Cell magics are added only when
 * isCellMagicAllowed finds nothing but whitespace before the prefix. Both come from fixed sets in
 * the companion, wrapped in JupyterMagicLookupElement with priorities that rank line magics above
 * cell magics.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.openapi.application.ex.ApplicationUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbAware
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.util.elementType
import com.intellij.psi.util.startOffset
import com.intellij.util.ProcessingContext
import com.jetbrains.python.parsing.console.PyConsoleTokenTypes
import com.jetbrains.python.psi.PyExpressionStatement
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * DumbAware lets this contributor run while indexes are being built, since it needs no index
 * lookups.
 */
class JupyterMagicCommandsContributor : CompletionContributor(), DumbAware {
    init {
        // The pattern matches any element, so every filtering decision is made inside
        // addCompletions.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement(), object : CompletionProvider<CompletionParameters>() {
            override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
                if (!parameters.editor.isJupyterInitialized) {
                    return
                }

                val file = parameters.originalFile.virtualFile ?: return
                val notebookFile = BackedNotebookVirtualFile.takeIfBacked(file) ?: return

                // Non-null assertion: an editor without a project throws here.
                val project = parameters.editor.project!!
                val cell = JupyterHelper.getPsiCellByOffset(project, notebookFile, parameters.offset) ?: return
                // A null prefix means the caret is not in a magic-like token, so nothing is
                // offered.
                val prefix = createPrefix(parameters) ?: return
                val cellMagicAllowed = isCellMagicAllowed(cell, prefix, parameters.offset)
                try {
                    // The lambda runs under the current progress indicator; a cancellation ends it
                    // with ProcessCanceledException, which the empty catch below absorbs so
                    // completion simply stops.
                    ApplicationUtil.runWithCheckCanceled({
                        // Example: prefix "%ti" keeps "%time" and "%timeit". A bare "%" keeps
                        // every line magic.
                        val magicLineCompletion = lineMagicSet
                                .filter { it.startsWith(prefix) }
                                .map {
                                    PrioritizedLookupElement.withPriority(JupyterMagicLookupElement(it), LINE_MAGIC_COMPLETION_PRIORITY)
                                }
                        // The prefix matcher is set to the whole typed text including the percent
                        // signs, so items are matched against "%ti" rather than the default
                        // identifier prefix.
                        result.withPrefixMatcher(prefix).addAllElements(magicLineCompletion)

                        if (cellMagicAllowed) {
                            // Every entry starts with "%%". So "%%ti" yields "%%time" and
                            // "%%timeit", while a single "%" also matches all cell magics.
                            val magicCellCompletion = cellMagicSet
                                    .filter { it.startsWith(prefix) }
                                    .map {
                                        PrioritizedLookupElement.withPriority(JupyterMagicLookupElement(it), CELL_MAGIC_COMPLETION_PRIORITY)
                                    }
                            result.withPrefixMatcher(prefix).addAllElements(magicCellCompletion)
                        }
                    }, ProgressManager.getInstance().progressIndicator)
                }
                catch (_: ProcessCanceledException) {
                }
            }
        })
    }

    /**
     * Cell magics are only allowed if the only thing before them in the cell is whitespace
     */
    private fun isCellMagicAllowed(cell: JupyterPsiCell, prefix: String, offset: Int): Boolean {
        val cellSource = cell.source.text
        // Subtracting the cell start turns the document offset into an index in the cell text;
        // e.g. a cell at 100 with caret at 106 takes the first 6 characters.
        val cellSourceBeforeCaret = cellSource.substring(startIndex = 0, endIndex = offset - cell.source.startOffset)
        // Dropping the prefix leaves only what precedes the typed magic; e.g. "  %%ti" minus 4
        // characters is "  ", which is blank, while "x = 1\n%%ti" leaves "x = 1\n".
        val cellSourceBeforeElement = cellSourceBeforeCaret.substring(startIndex = 0, endIndex = cellSourceBeforeCaret.length - prefix.length)
        return cellSourceBeforeElement.isBlank()
    }

    /**
     * Returns the contents of the current element before the caret, i.e. '%pyt' for '%pyt<caret>hon' or null if this is not allowed
     */
    private fun createPrefix(parameters: CompletionParameters): String? {
        val currentElement = parameters.position
        val elementContent = currentElement.text
        // Example: element "%python" starting at 40 with the caret at 44 gives "%pyt".
        val contentInside = elementContent.substring(startIndex = 0, endIndex = parameters.offset - currentElement.textRange.startOffset)

        // Accepted either as a magic command token or as an element with no earlier sibling whose
        // grandparent is a Python expression statement.
        if (currentElement.elementType == PyConsoleTokenTypes.MAGIC_COMMAND_LINE ||
            (currentElement.prevSibling == null && currentElement.parent.parent is PyExpressionStatement)) {
            return contentInside
        }

        return null
    }

    companion object {
        /**
         * A higher priority sorts earlier in the lookup list, so line magics appear before cell
         * magics.
         */
        private const val LINE_MAGIC_COMPLETION_PRIORITY = 100.0
        private const val CELL_MAGIC_COMPLETION_PRIORITY = 50.0

        /**
         * "%ls" is listed twice; setOf keeps a single copy.
         */
        val lineMagicSet = setOf(
                "%alias", "%alias_magic", "%autoawait", "%autocall", "%automagic", "%autosave",
                "%bookmark", "%cat", "%cd", "%clear", "%colors", "%conda", "%config", "%connect_info",
                "%cp", "%debug", "%dhist", "%dirs", "%doctest_mode", "%ed", "%edit", "%env", "%gui",
                "%hist", "%history", "%killbgscripts", "%ldir", "%less", "%lf", "%lk", "%ll",
                "%load", "%load_ext", "%loadpy", "%logoff", "%logon", "%logstart", "%logstate", "%logstop", "%ls", "%lsmagic",
                "%ls", "%macro", "%magic", "%man", "%matplotlib", "%mkdir", "%more", "%mv",
                "%notebook", "%page", "%pastebin", "%pdb", "%pdef", "%pdoc", "%pfile", "%pinfo", "%pinfo2", "%pip",
                "%popd", "%pprint", "%precision", "%prun", "%psearch", "%psource", "%pushd", "%pwd", "%pycat", "%pylab",
                "%qqtconsole", "%quickref", "%recall", "%rehashx", "%reload_ext", "%rep", "%rerun", "%reset", "%reset_selective",
                "%rm", "%rmdir", "%run", "%save", "%sc", "%set_env", "%store", "%sx", "%system",
                "%tb", "%time", "%timeit", "%unalias", "%unload_ext", "%who", "%who_ls", "%whos", "%xdel", "%xmode"
        )

        /**
         * The "%%" prefix on each name keeps a "%%" prefix from matching any line magic.
         */
        val cellMagicSet = setOf(
                "%%!", "%%HTML", "%%SVG", "%%bash", "%%cmd", "%%capture", "%%debug",  "%%file", "%%html",
                "%%javascript", "%%js", "%%latex", "%%markdown", "%%perl", "%%prun",
                "%%pypy", "%%python", "%%python2", "%%python3", "%%ruby", "%%script", "%%sh", "%%svg",
                 "%%sx", "%%time", "%%timeit", "%%writefile"
        )


    }
}
