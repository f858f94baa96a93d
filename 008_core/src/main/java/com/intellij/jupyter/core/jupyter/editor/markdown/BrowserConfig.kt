/*
 * Holds the style sheet used when markdown is rendered as HTML.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import javax.swing.text.html.StyleSheet

internal data class BrowserConfig(val css: StyleSheet)
