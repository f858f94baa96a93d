/*
 * Renders a Markdown cell's text as read-only HTML inside a notebook editor, matching the editor's
 * colors, font size and text-area width. Construction converts the markdown once, installs an HTML
 * editor kit that draws `latex` elements with LatexView, and opens http(s) links in the browser.
 * onUiChange is the shared refresh step: init, updateUI and width changes all call it to swap the
 * stylesheet layered on rootStyle, rewrite the body width and reset the font. getPreferredSize
 * keeps the pane at least as wide as the editor's text area.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.ide.BrowserUtil
import com.intellij.ide.KeyboardAwareFocusOwner
import com.intellij.jupyter.core.jupyter.editor.markdown.latex.LatexView
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.ui.getTextEditingAreaWidth
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ColorUtil
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import org.intellij.lang.annotations.Language
import java.awt.Dimension
import java.awt.Font
import java.awt.event.KeyEvent
import java.util.Enumeration
import javax.swing.JEditorPane
import javax.swing.KeyStroke
import javax.swing.event.HyperlinkEvent
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.Style
import javax.swing.text.html.HTML
import javax.swing.text.html.StyleSheet

internal class JupyterMarkdownHtmlPane(private val editor: EditorImpl, markdown: String) :
  JEditorPane(), VisibleAreaListener, KeyboardAwareFocusOwner {

  /**
   * Starts at -1 so the first visible-area event, whose width can't be negative, always triggers a
   * refresh.
   */
  private var lastWidth = -1
  /**
   * Given to the editor kit once; later refreshes only swap the child sheet added to it.
   */
  private val rootStyle = StyleSheet()
  private var currentStyle: StyleSheet? = null

  /**
   * The base href points at the notebook's file so relative links and images resolve from it; `!!`
   * throws if the document has no backing file.
   */
  @NlsSafe
  @Language("HTML")
  private val html =
    """<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 3.2 Final//EN">
      <html>
      <head>
        <base href="file:///${FileDocumentManagerImpl.getInstance().getFile(editor.document)!!.path}">
      </head>
      <body>
      <div>
      ${markdownToHtml(markdown, editor)}
      </div>
      </body>
      </html>
    """

  init {
    onUiChange()
    border = JBUI.Borders.empty()
    contentType = MimeType.TEXT_HTML.mimeType
    editorKit = HTMLEditorKitBuilder()
      .withViewFactoryExtensions({ element, view ->
        when (element.name) {
          "latex" -> LatexView(element, editor)
          else -> null
        }
      })
      .withStyleSheet(rootStyle)
      .build()
    // Set after the editor kit so the HTML is parsed by that kit.
    text = html
    putClientProperty(JEditorPane.W3C_LENGTH_UNITS, true)
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    isEditable = false
    setAutoscrolls(false)
    isOpaque = false

    addHyperlinkListener {
      if (it.eventType != HyperlinkEvent.EventType.ACTIVATED) return@addHyperlinkListener
      val protocol = it.url.protocol
      // The "http" prefix matches both http and https; file and other protocols are ignored.
      if (protocol.startsWith("http")) {
        BrowserUtil.browse(it.url)
      }
    }
  }

  override fun updateUI() {
    putClientProperty("caretWidth", 1)
    super.updateUI()
    // JEditorPane's constructor calls updateUI before this class's properties are assigned, so
    // editor can be null here despite its type.
    @Suppress("SENSELESS_COMPARISON")
    if (editor != null) {
      onUiChange()
    }
  }

  override fun skipKeyEventDispatcher(event: KeyEvent): Boolean {
    val ks = KeyStroke.getKeyStrokeForEvent(event)
    return when {
      // Only the key code is checked, so Shift+Enter or Ctrl+Down are forwarded too; other strokes
      // bound in the pane's input map skip the IDE dispatcher.
      ks.keyCode in keysToForward -> false
      inputMap[ks] != null -> true
      else -> false
    }
  }

  override fun getPreferredSize(): Dimension {
    fun coerceAtLeastAtEditorWidth(dim: Dimension): Dimension {
      val width = getTextEditingAreaWidth(editor)
      return when {
        width <= dim.width -> dim
        else -> Dimension(width, dim.height)
      }
    }

    val size = size
    val coerceAtLeast = coerceAtLeastAtEditorWidth(size)
    // Widens the component itself, e.g. size 400x50 with a 600 text area becomes 600x50; a super
    // preferred size of 300x80 is then returned as 600x80.
    if (size != coerceAtLeast) {
      setSize(coerceAtLeast)
    }
    return coerceAtLeastAtEditorWidth(super.getPreferredSize())
  }

  override fun visibleAreaChanged(e: VisibleAreaEvent) {
    if ((e.newRectangle.width) != lastWidth) {
      lastWidth = (e.newRectangle.width)
      onUiChange()
      revalidate()
    }
  }

  private fun onUiChange() {
    MarkdownColors().let {
      background = it.background
      foreground = it.foreground
    }
    // Removing the previous sheet first keeps repeated refreshes from stacking rules.
    currentStyle?.let { rootStyle.removeStyleSheet(it) }
    currentStyle = StyleSheet().also {
      it.addStyleSheet(editor.browserConfig.css)
      it.addStyleSheet(loadCss("base.css"))
      if (ColorUtil.isDark(background)) {
        // Added last, so its rules follow the base ones for dark backgrounds.
        it.addStyleSheet(loadCss("darcula.css"))
      }
      rootStyle.addStyleSheet(it)
    }
    // Constrain the body width to the editor's text area
    val htmlDoc = document as? DefaultStyledDocument
    if (htmlDoc != null) {
      // With a 600 px text area the body width becomes "599"; widths of 0 or less leave the style
      // untouched.
      val width = getTextEditingAreaWidth(editor) - MARKDOWN_CARET_MARGIN
      if (width > 0) {
        val tagName = HTML.Tag.BODY.toString()
        val oldStyle = htmlDoc.getStyle(tagName) ?: SimpleAttributeSet()
        // The body style is rebuilt by copying every old attribute except width, then adding the
        // new width.
        htmlDoc.removeStyle(tagName)
        val newStyle = htmlDoc.addStyle(tagName, null) as Style
        @Suppress("UNCHECKED_CAST")
        for (attribute in oldStyle.attributeNames as Enumeration<Any>) {
          if (attribute != "width") {
            newStyle.addAttribute(attribute, oldStyle.getAttribute(attribute))
          }
        }
        newStyle.addAttribute("width", width.toString())
      }
    }

    val p = editor.fontSize.let { getFontConfig(it) }
    // The pair's first value is used as the point size and its second as the family name.
    font = Font(p.second, Font.PLAIN, p.first)
  }

  companion object {
    /**
     * Enter, Escape, Up, Down and Right go to the IDE key dispatcher even when the pane binds
     * them.
     */
    private val keysToForward = setOf(KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT)
  }
}
