// Stand-in for the host's markdown-to-HTML helper: hands the work on to commonmark.
package com.intellij.markdown.utils

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

fun convertMarkdownToHtml(markdownText: String): String =
  HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdownText))
