/*
 * Whitespace formatting strategy for notebook files that hands each decision to the strategy of
 * the language actually involved. Checks go to the start element's language, and whitespace
 * adjustment goes to the language of the node that follows, so code in cells keeps its own
 * language's rules.
 */
package com.intellij.jupyter.core.jupyter.formatter

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.formatter.LanguageWhiteSpaceFormattingStrategy
import com.intellij.psi.formatter.WhiteSpaceFormattingStrategyAdapter
import com.intellij.psi.formatter.WhiteSpaceFormattingStrategyFactory

class JupyterWhiteSpaceFormattingStrategy : WhiteSpaceFormattingStrategyAdapter() {

  override fun replaceDefaultStrategy() = true

  /**
   * With a known language the check goes to that language's strategy from the factory; with null
   * it falls back to the adapter's default check.
   */
  override fun check(startElementLanguage: Language?, text: CharSequence, start: Int, end: Int): Int {
    if (startElementLanguage != null) {
      val languageStrategy = WhiteSpaceFormattingStrategyFactory.getStrategy(startElementLanguage)
      return languageStrategy.check(startElementLanguage, text, start, end)
    }
    return super.check(null, text, start, end)
  }

  /**
   * The whitespace is returned unchanged when there is no following node or PSI, when that node is
   * in the Jupyter language, or when its language has no registered strategy.
   */
  override fun adjustWhiteSpaceIfNecessary(whiteSpaceText: CharSequence, text: CharSequence, startOffset: Int, endOffset: Int,
                                           codeStyleSettings: CodeStyleSettings?, nodeAfter: ASTNode?): CharSequence {

    nodeAfter?.psi?.language?.let { nodeLanguage ->
      if (nodeLanguage == JupyterLanguage) {
        // Whitespace before Jupyter language nodes is left unchanged
        return whiteSpaceText
      }
      val languageStrategy = LanguageWhiteSpaceFormattingStrategy.INSTANCE.forLanguage(nodeLanguage)
                             ?: return whiteSpaceText
      return languageStrategy.adjustWhiteSpaceIfNecessary(whiteSpaceText, text, startOffset, endOffset, codeStyleSettings, nodeAfter)
    }
    return whiteSpaceText
  }
}
