/*
 * Shared helpers for the Markdown pane. browserConfig caches one config per editor in user data,
 * paired with the content component's TextUI, and rebuilds it from the font size when that UI
 * instance changes. markdownToHtml first turns LaTeX into images, then converts the Markdown to
 * HTML. loadCss reads classpath stylesheets for both.
 */
@file:JvmName("JupyterMarkdownHtmlPaneKt")

package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.execution.process.ConsoleHighlighter
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.LatexFontConfigImpl
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.LatexMarkdownConverter
import com.intellij.markdown.utils.convertMarkdownToHtml
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import java.nio.charset.Charset
import javax.swing.plaf.TextUI
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

private val jupyterMarkdownBrowserConfigKey = Key<Pair<TextUI, BrowserConfig>>("BrowserConfig")

/**
 * Subtracted from the text-area width when setting the HTML body width.
 */
internal const val MARKDOWN_CARET_MARGIN = 1


internal val EditorImpl.browserConfig: BrowserConfig
  get() {
    getUserData(jupyterMarkdownBrowserConfigKey).let {
      // Identity comparison: any new UI instance, even an equal one, forces a rebuild.
      if (it != null && it.first === contentComponent.ui) {
        val value = it.second
        if (value != null) {
          return value
        }
      }
    }

    return fontSize.createBrowserConfig().also {
      putUserData(jupyterMarkdownBrowserConfigKey, contentComponent.ui as TextUI to it)
    }
  }

internal fun markdownToHtml(markdown: String, editor: Editor): String {
  return convertMarkdownToHtml(
    LatexMarkdownConverter.convertTexToImageInMarkdown(
      markdown,
      editor,
      LatexFontConfigImpl(editor.colorsScheme.getAttributes(ConsoleHighlighter.RED).foregroundColor)
    )
  )
}

private fun Int.createBrowserConfig(): BrowserConfig {
  return BrowserConfig(
    StyleSheet().also {
      // Resolved next to HTMLEditorKit, i.e. Swing's own default stylesheet, then overlaid with
      // the font style for this size.
      it.addStyleSheet(loadCss("default.css", HTMLEditorKit::class.java))
      it.addStyleSheet(getFontStyle(this))
    }
  )
}

internal fun loadCss(fileName: String, kClass: Class<*> = JupyterMarkdownHtmlPane::class.java): StyleSheet {
  val sheet = StyleSheet()
  // The name resolves relative to kClass's package; a missing resource fails with an exception
  // instead of yielding an empty sheet.
  kClass.getResourceAsStream(fileName).bufferedReader(Charset.forName("UTF-8")).use {
    sheet.loadRules(it, null)
  }
  return sheet
}
