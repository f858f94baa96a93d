/*
 * Maps export format identifiers to display titles. It also splits the known identifiers into a
 * main list (markdown, pdf, html) and an additional list that holds every other key in map order.
 */
package com.intellij.jupyter.py.actions.convert

import java.util.Locale

object NbConvertExportFormats {
  // NbConvert Exporters

  const val PDF_FORMAT = "pdf"
  const val WEBPDF_FORMAT = "webpdf"
  const val QTPDF_FORMAT = "qtpdf"
  const val CUSTOM_FORMAT = "custom"
  const val QT_PNG_FORMAT = "qtpng"
  const val ASCIIDOC_FORMAT = "asciidoc"

  private const val MARKDOWN_FORMAT = "markdown"
  private const val HTML_FORMAT = "html"

  val mainFormats: List<String>
    get() = mainFormatsList

  val additionalFormats: List<String>
    get() = additionalFormatsList

  fun getTitle(format: String): String {
    // Unknown identifiers get their first character title-cased, so "foo" gives "Foo", while
    // "latex" comes from the map as "LaTeX".
    return formats[format] ?: format.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
  }

  private val formats = mapOf(
    "asciidoc" to "ASCII Doc",
    "html" to "HTML",
    "custom" to "Custom Template",
    "latex" to "LaTeX",
    "markdown" to "Markdown",
    "pdf" to "PDF",
    "qtpdf" to "Qt PDF",
    "qtpng" to "Qt PNG",
    "rst" to "ReStructured Text",
    "script" to "Executable Script",
    "slides" to "Reveal.js Slides",
    "webpdf" to "Web PDF"
  )

  /**
   * This must stay below formats because object properties initialize top to bottom. Keys keep the
   * map's insertion order.
   */
  private val defaultFormats = formats.keys.toList()
  private val mainFormatsList = listOf(MARKDOWN_FORMAT, PDF_FORMAT, HTML_FORMAT)
  /**
   * Subtracting the three main formats leaves nine: asciidoc, custom, latex, qtpdf, qtpng, rst,
   * script, slides, webpdf.
   */
  private val additionalFormatsList = defaultFormats - mainFormatsList
}
