/*
 * Maps the MIME types a notebook output can carry to enum constants and picks the one to render
 * from an output's types by a fixed priority list, where entries ending in ".*" match by prefix.
 */
package com.intellij.jupyter.core.jupyter.nbformat

enum class MimeType(val mimeType: String) {
  TEXT_HTML("text/html"),
  TEXT_PLAIN("text/plain"),
  TEXT_MARKDOWN("text/markdown"),
  APPLICATION_JAVASCRIPT("application/javascript"),
  APPLICATION_JSON("application/json"),
  IMAGE_PNG("image/png"),
  IMAGE_JPG("image/jpeg"),
  IMAGE_SVG("image/svg+xml"),
  WIDGET_VIEW("application/vnd.jupyter.widget-view+json"),
  GIF("image/gif"),
  LATEX("text/latex"),
  DEBUG("application/x-nteract-model-debug+json"),
  GEO_JSON("application/geo+json"),
  VDOM_PATTERN("application/vdom.*"),
  VND_PATTERN("application/vnd.*"),
  /**
   * EMPTY and UNKNOWN have no MIME string and are not in the priority order, so the lookups never
   * return them.
   */
  EMPTY(""),
  UNKNOWN(""),
  ;

  companion object {
    /**
     * Output types treated as unsafe.
     */
    val UNSAFE_OUTPUTS = setOf(TEXT_HTML, APPLICATION_JAVASCRIPT)

    /**
     * The first entry matched by any given type wins, so ["text/plain", "image/png"] yields
     * IMAGE_PNG because IMAGE_PNG comes earlier.
     */
    private val orderOfMimeTypes = arrayOf(
      WIDGET_VIEW,
      VND_PATTERN,
      VDOM_PATTERN,
      GEO_JSON,
      DEBUG,
      TEXT_HTML,
      APPLICATION_JAVASCRIPT,
      GIF,
      LATEX,
      APPLICATION_JSON,
      TEXT_MARKDOWN,
      IMAGE_PNG,
      IMAGE_SVG,
      IMAGE_JPG,
      TEXT_PLAIN,
    )

    fun getFirstAcceptableMimeType(outputTypes: List<String>): MimeType? {
      for (mimeType in orderOfMimeTypes) {
        when (outputTypes.any { isMimeTypeMatch(mimeType.mimeType, it) }) {
          true -> return mimeType
          else -> continue
        }
      }
      return null
    }

    fun getFirstAcceptableMimeTypeNotWidget(outputTypes: List<String>): MimeType? {
      // Removes the widget-view type before lookup, so without it VND_PATTERN or later entries
      // decide.
      return getFirstAcceptableMimeType(outputTypes - WIDGET_VIEW.mimeType)
    }

    private fun isMimeTypeMatch(mimeType: String, compareWith: String): Boolean {
      // A pattern ending in ".*" matches by prefix
      val newVal = if (mimeType.endsWith(".*")) mimeType.substring(0, mimeType.indexOf(".*")) else mimeType
      // Non-pattern types also compare with startsWith, so "text/plain" matches "text/plain;
      // charset=utf-8".
      return compareWith.startsWith(newVal)
    }
  }
}
