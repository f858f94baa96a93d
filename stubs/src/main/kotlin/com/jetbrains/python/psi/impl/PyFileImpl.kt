// Stand-in for the host Python plug-in's Python file: its text read into statements (logical lines), reference
// expressions (dotted names) and tokens; read again whenever the text has changed. In a file of a template language (a
// notebook) whose template declares its data type, the template's own text stands between them as outer elements.
package com.jetbrains.python.psi.impl

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.templateLanguages.OuterLanguageElementImpl
import com.intellij.psi.templateLanguages.TemplateDataElementType
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.PyFile

class PyFileImpl(viewProvider: FileViewProvider, language: Language) : PsiFileBase(viewProvider, language), PyFile {
  private var parsedText: String? = null
  private var statements: Array<PsiElement> = emptyArray()

  override fun getProject(): Project = viewProvider.manager.project
  override fun getText(): String = viewProvider.document?.text ?: ""
  override fun getTextRange(): TextRange = TextRange(0, text.length)

  @Synchronized
  override fun getChildren(): Array<PsiElement> {
    val current = text
    if (current != parsedText) {
      statements = parse(current)
      parsedText = current
    }
    return statements
  }

  override fun toString(): String = "PyFile:$name"

  private class Token(val type: IElementType, val start: Int, val end: Int)

  /** The tokens of the text; comments and blanks are left out, a line break outside brackets ends a logical line. */
  private fun tokenize(text: String): List<Token> {
    val tokens = mutableListOf<Token>()
    var depth = 0
    var i = 0
    while (i < text.length) {
      val c = text[i]
      val start = i
      when {
        c == '\n' -> { if (depth == 0) tokens += Token(NEWLINE, i, i + 1); i++ }
        c == '\\' && text.startsWith("\n", i + 1) -> i += 2
        c.isWhitespace() -> i++
        c == '#' -> while (i < text.length && text[i] != '\n') i++
        c == '"' || c == '\'' -> { i = stringEnd(text, i); tokens += Token(STRING, start, i) }
        c == '_' || c.isLetter() -> {
          while (i < text.length && (text[i] == '_' || text[i].isLetterOrDigit())) i++
          // a string prefix: r"...", b'...', f"..."
          if (i < text.length && (text[i] == '"' || text[i] == '\'') && text.substring(start, i).lowercase() in STRING_PREFIXES) {
            i = stringEnd(text, i)
            tokens += Token(STRING, start, i)
          }
          else tokens += Token(NAME, start, i)
        }
        c.isDigit() -> { while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '.' || text[i] == '_')) i++; tokens += Token(NUMBER, start, i) }
        else -> {
          if (c in "([{") depth++
          if (c in ")]}") depth = maxOf(0, depth - 1)
          i++
          tokens += Token(if (c == ';' && depth == 0) NEWLINE else OPERATOR, start, i)
        }
      }
    }
    return tokens
  }

  /** The end of the string literal opening at [quoteAt]: single-quoted ones end at the line's end when left open. */
  private fun stringEnd(text: String, quoteAt: Int): Int {
    val quote = text[quoteAt]
    val triple = text.startsWith("$quote$quote$quote", quoteAt)
    var i = quoteAt + if (triple) 3 else 1
    while (i < text.length) {
      when {
        text[i] == '\\' -> i += 2
        triple && text.startsWith("$quote$quote$quote", i) -> return i + 3
        !triple && text[i] == quote -> return i + 1
        !triple && text[i] == '\n' -> return i
        else -> i++
      }
    }
    return text.length
  }

  /** The template's data type and the ranges of its own text, where the view provider's base language is a template's. */
  private fun outer(): Pair<TemplateDataElementType, List<TextRange>>? {
    val base = viewProvider.baseLanguage.takeIf { it != language } ?: return null
    val type = TemplateDataElementType.forTemplate(base) ?: return null
    return type to type.outerRanges(viewProvider.getPsi(base) ?: return null)
  }

  private fun parse(text: String): Array<PsiElement> {
    val outer = outer()
    val ranges = outer?.second.orEmpty()
    // the template's text is left out, and ends a logical line
    val tokens = (tokenize(text).filter { t -> ranges.none { it.contains(t.start) } } + ranges.map { Token(NEWLINE, it.startOffset, it.startOffset) })
      .sortedBy { it.start }
    val result = mutableListOf<PsiElement>()
    var first = 0
    while (first < tokens.size) {
      var end = first
      while (end < tokens.size && tokens[end].type != NEWLINE) end++
      if (end > first) result += statement(tokens.subList(first, end))
      first = end + 1
    }
    if (outer != null) result += ranges.map { OuterLanguageElementImpl(outer.first.outerElementType, this, it) }
    return result.sortedBy { it.textRange.startOffset }.toTypedArray()
  }

  /** A statement of the tokens: each run of names joined by dots is a reference expression, nested by qualifier. */
  private fun statement(tokens: List<Token>): PyStatementImpl {
    val statement = PyStatementImpl(this, TextRange(tokens.first().start, tokens.last().end))
    var i = 0
    while (i < tokens.size) {
      val token = tokens[i]
      if (token.type != NAME) {
        statement.childElements += PyTokenImpl(token.type, this, TextRange(token.start, token.end), statement)
        i++
        continue
      }
      // Keywords such as def, import or if are names here too and become reference expressions;
      // the host's lexer gives them keyword tokens instead.
      var reference = PyReferenceExpressionImpl(this, TextRange(token.start, token.end), null)
      reference.childElements += PyTokenImpl(NAME, this, TextRange(token.start, token.end), reference)
      i++
      while (i < tokens.size && text.substring(tokens[i].start, tokens[i].end) == ".") {
        val dot = tokens[i]
        val name = tokens.getOrNull(i + 1)?.takeIf { it.type == NAME }
        val outer = PyReferenceExpressionImpl(this, TextRange(reference.textRange.startOffset, (name ?: dot).end), reference)
        reference.parentElement = outer
        outer.childElements += reference
        outer.childElements += PyTokenImpl(OPERATOR, this, TextRange(dot.start, dot.end), outer)
        if (name != null) outer.childElements += PyTokenImpl(NAME, this, TextRange(name.start, name.end), outer)
        reference = outer
        i += if (name != null) 2 else 1
      }
      reference.parentElement = statement
      statement.childElements += reference
    }
    return statement
  }

  private companion object {
    val NAME = IElementType("IDENTIFIER", PythonLanguage.INSTANCE)
    val NUMBER = IElementType("NUMBER", PythonLanguage.INSTANCE)
    val STRING = IElementType("STRING", PythonLanguage.INSTANCE)
    val OPERATOR = IElementType("OPERATOR", PythonLanguage.INSTANCE)
    val NEWLINE = IElementType("STATEMENT_BREAK", PythonLanguage.INSTANCE)
    val STRING_PREFIXES = setOf("r", "u", "b", "f", "br", "rb", "fr", "rf")
  }
}
