/*
 * Rewrites Markdown so that TeX formulas become rendered images, walking the text token by token
 * with a TexLexer. Plain characters are copied straight through. Formula tokens are gathered into
 * a TexFormulaKeeper, with commands and environments rewritten by processEscapedCommand and
 * processEnvironment. On a closing token the gathered TeX becomes a TeXIconWrapper sized from
 * LatexFontConfig, and block formulas are wrapped in a centred paragraph. Inline images on one
 * line are collected so they can be aligned to a common height at each newline and at the end.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown.latex

import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.CLOSE_TEX
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.OPEN_BLOCK_TEX
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.OPEN_INLINE_TEX
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.PLAIN_CHAR
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.TEX_CHAR
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.TEX_CLOSE_SUB_ENV
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.TEX_ESCAPED_KEY
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.TexLexer.TexType.TEX_OPEN_SUB_ENV
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.text.StringUtil
import org.scilab.forge.jlatexmath.FormulaNotFoundException
import org.scilab.forge.jlatexmath.MacroInfo
import org.scilab.forge.jlatexmath.NewEnvironmentMacro
import org.scilab.forge.jlatexmath.SymbolAtom
import org.scilab.forge.jlatexmath.SymbolNotFoundException
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.Color

/**
 * Convert consumes the lexer's position, so convertTexToImageInMarkdown builds a fresh instance
 * for each call.
 */
internal class LatexMarkdownConverter private constructor(private val markdown: String) {

  private val texLexer = TexLexer(markdown)

  fun convert(editor: UserDataHolder, fontConfig: LatexFontConfig): String {
    val result = StringBuilder(markdown.length)
    var lineStart = 0
    val inlineFormulas = ArrayList<TeXIconWrapper>()
    var currentFormulaKeeper: TexFormulaKeeper? = null

    // Hands the inline images gathered since the last newline to alignToSameHeight, then empties
    // the list so the next line starts fresh.
    fun closeLine() {
      TeXIconWrapper.alignToSameHeight(inlineFormulas)
      inlineFormulas.clear()
    }

    while (texLexer.yychar < markdown.length) {
      // The loop also ends once the lexer's position reaches the end of the text.
      val token = texLexer.yylex() ?: break

      when (token) {
        PLAIN_CHAR -> {
          val charAt = markdown[texLexer.yychar]
          result.append(charAt)
          if (charAt == '\n') {
            closeLine()
            // lineStart points just past the newline, so the header check only sees the current
            // line.
            lineStart = texLexer.yychar + 1
          }
        }
        OPEN_INLINE_TEX, OPEN_BLOCK_TEX -> {
          var headerSize = 0
          if (token == OPEN_INLINE_TEX) {
            // Only inline formulas check for a header: the text from line start up to the formula
            // is matched against leading '#' marks, so '## Title $x$' gives 2 and a plain line
            // gives 0.
            val lineFromBeginning = markdown.substring(lineStart, texLexer.yychar)
            val result = headerPattern.find(lineFromBeginning)
            if (result != null) {
              headerSize = result.value.length
            }
          }
          // Block formulas get a null header size, which later selects centred output and the
          // regular font size.
          currentFormulaKeeper = TexFormulaKeeper(
            if (token == OPEN_INLINE_TEX) headerSize else null
          )

          currentFormulaKeeper.tex.append(processEnvironment(texLexer.yytext().toString(), true))

        }
        TEX_ESCAPED_KEY -> {
          // This token and the following ones rely on an opening token having created the keeper
          // earlier; a null keeper here throws.
          val tex = currentFormulaKeeper!!.tex
          tex.append(processEscapedCommand(texLexer.yytext().toString(), fontConfig))
        }
        TEX_OPEN_SUB_ENV -> {
          currentFormulaKeeper!!.tex.append(processEnvironment(texLexer.yytext().toString(), true))
        }
        TEX_CLOSE_SUB_ENV -> {
          currentFormulaKeeper!!.tex.append(processEnvironment(texLexer.yytext().toString(), false))
        }
        TEX_CHAR -> {
          currentFormulaKeeper!!.tex.append(markdown[texLexer.yychar])
        }
        CLOSE_TEX -> {
          val inlineHeaderSize = currentFormulaKeeper!!.inlineHeaderSize
          currentFormulaKeeper.tex.append(processEnvironment(texLexer.yytext().toString(), false))
          // A block formula opens a new centred paragraph and closes the current line of inline
          // images before its image is emitted.
          if (inlineHeaderSize == null) {
            result.append("\n\n<p align='center'>")
            closeLine()
          }
          val tex = currentFormulaKeeper.tex.toString()
          // Header size n uses headerSizes[n - 1]; size 0 or a level past the array falls back to
          // the regular size, as every block formula does.
          val fontSize = if (inlineHeaderSize != null) fontConfig.headerSizes.getOrNull(inlineHeaderSize - 1)?.toFloat()
                         ?: fontConfig.regularFontSize
          else fontConfig.regularFontSize
          val teXIconWrapper: TeXIconWrapper? = TeXIconWrapper.create(
            tex,
            editor,
            fontSize,
            fontConfig.foregroundColor
          )
          // If no icon could be built, the TeX source is emitted as escaped text on a single line
          // instead.
          val s = teXIconWrapper?.toString() ?: StringUtil.escapeXmlEntities(tex).replace("\n", " ")
          result.append(s)
          // Only inline icons that were built join the list that is aligned at the next line end.
          if (inlineHeaderSize == null) {
            result.append("\n\n</p>\n\n")
          }
          else if (teXIconWrapper != null) inlineFormulas.add(teXIconWrapper)
          currentFormulaKeeper = null
        }
      }
    }

    // A formula still open at the end of the text is appended as its gathered TeX source,
    // unrendered.
    currentFormulaKeeper?.tex?.let { result.append(it) }
    closeLine()
    return result.toString()
  }

  /**
   * Holds the TeX of the formula being read; inlineHeaderSize is null for block formulas and the
   * '#' count otherwise.
   */
  private class TexFormulaKeeper(val inlineHeaderSize: Int?) { // h1, h2, ...
    val tex = java.lang.StringBuilder()
  }

  companion object {
    /**
     * Commands kept as written without looking them up in jlatexmath's tables.
     */
    private val allowedCommands: Set<String> = setOf(
      "begin",
      "end",
      "makeatletter",
      "makeatother",
      "left",
      "right"
    )
    private val headerPattern = Regex("^#+")

    fun convertTexToImageInMarkdown(markdown: String,
                                    editor: UserDataHolder,
                                    fontConfig: LatexFontConfig): String {
      return LatexMarkdownConverter(markdown).convert(editor, fontConfig)
    }

    private fun processEscapedCommand(command: String, uiSettings: LatexFontConfig): String {
      if (command.endsWith("@env")) {
        return command
      }
      val commandNoEscape = command.subSequence(1, command.length).toString()
      if (allowedCommands.contains(commandNoEscape)) {
        return command
      }
      // makes sure the predefined jlatexmath commands and symbols are loaded
      TeXFormula()
      if (commandNoEscape == "tag") {
        return "\\boxed"
      }
      if (MacroInfo.Commands.containsKey(commandNoEscape)) {
        return command
      }
      try {
        // Reading root is there only so that unknown names throw FormulaNotFoundException and fall
        // through to the symbol lookup.
        TeXFormula.get(commandNoEscape).root
        return command
      }
      catch (e: FormulaNotFoundException) {
        try {
          SymbolAtom.get(commandNoEscape)
          return command
        }
        catch (e: SymbolNotFoundException) {
          // Unknown commands are shown literally in the error color, so pure red and '\foo' give
          // '\textcolor{255, 0, 0}{\backslash foo}'.
          val color: Color = uiSettings.errorColor
          return "\\textcolor{" + color.red + ", " + color.green + ", " + color.blue + "}{\\backslash " + commandNoEscape + "}"
        }
      }
    }

    private fun processEnvironment(currentToken: String, open: Boolean): String {
      val envName = getEnvName(currentToken, open) ?: return currentToken
      return if (NewEnvironmentMacro.isMacro("$envName@env")) currentToken
      else "${getTag(open)}align}"
    }
  }

}
