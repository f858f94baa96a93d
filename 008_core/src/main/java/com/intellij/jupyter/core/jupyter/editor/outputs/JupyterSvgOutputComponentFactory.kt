/*
 * Renders SVG notebook outputs in an off-screen JCEF browser panel and sizes the panel to match
 * the image. update() wraps the SVG in an HTML page whose nonce-guarded script measures it and
 * posts either its size or its aspect ratio back through a JS query. The handler stores that
 * measurement and revalidates, so doLayout and getPreferredSize derive the panel size from the
 * stored state. The factory marks a component SAME when its SVG text is unchanged, and otherwise
 * reloads it through update().
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.extensions.jsCodeSettingBackgroundToEditorColor
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.util.fitToRatioOf
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.resetOutputInlayCustomHeight
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery
import java.awt.Dimension
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Base64
import javax.swing.JPanel
import kotlin.math.ceil

class JupyterSvgOutputComponentFactory : NotebookOutputComponentFactory<JupyterSvgOutputComponentFactory.JupyterSvgComponent, JupyterSvgDataKey> {
  /**
   * Uses a null layout, so doLayout positions the single browser child by hand.
   */
  class JupyterSvgComponent : JPanel(null), Disposable {
    private var svg: String? = null

    private var browser: JBCefBrowserBase
    private val resizeJsQuery: JBCefJSQuery
    /**
     * Set only when the SVG reports a positive width and height. It caps the preferred size at
     * that natural size once the panel is at least that wide.
     */
    private var initialImageDimension: Pair<Int, Int>? = null // Pair<width, height>
    /**
     * Stays 0.0 until the browser reports a measurement, and while it is zero the preferred size
     * is 0x0.
     */
    private var reverseAspectRatio = 0.0  // height / width

    init {
      browser = JBCefBrowser.createBuilder()
        .setOffScreenRendering(true)
        .setMouseWheelEventEnable(false)
        .build()
      // Registering the browser under this component ties the browser's disposal to the
      // component's disposal.
      Disposer.register(this, browser)
      resizeJsQuery = JBCefJSQuery.create(browser)
      // The browser callback holds this component only weakly. Once the component is collected,
      // the handler returns null instead of keeping it alive.
      val weakThis = WeakReference(this)
      resizeJsQuery.addHandler { payload ->
        onResizeRequest(weakThis, payload)
      }

      val browserComponent = browser.component!!
      add(browserComponent)

      updateUiImpl()
    }

    override fun dispose() {
    }

    override fun updateUI() {
      super.updateUI()
      updateUiImpl()
    }

    override fun getPreferredSize(): Dimension = getStretchedSize()

    /**
     * Worked examples: width 500, height 0, no natural size and ratio 0.75 give 500x375, which
     * then goes through fitToRatioOf with a 10000x2000 bound. A natural size of 300x200 at width
     * 500 gives 300x200. A positive current height is returned unchanged.
     */
    private fun getStretchedSize(): Dimension {
      return if (reverseAspectRatio <= 0.0 || width <= 0) {
        Dimension(0, 0)
      }
      else {
        if (height > 0) {
          Dimension(width, height)
        }
        else {
          if (initialImageDimension != null && width >= initialImageDimension!!.first) {
            Dimension(initialImageDimension!!.first, initialImageDimension!!.second)
          }
          else {
            Dimension(width, ceil(width * reverseAspectRatio).toInt())
              .fitToRatioOf(Dimension(10000, 2000))
          }
        }
      }
    }

    override fun doLayout() {
      assert(componentCount == 1)
      val browserComponent = getComponent(0)
      val newSize = getStretchedSize()
      // Revalidates only when a real size differs from the browser's current bounds. After
      // setBounds the sizes match, so the next layout pass stops here.
      if (newSize.width > 0 && newSize.height > 0 && browserComponent.size != newSize) {
        revalidate()
      }
      browserComponent.setBounds(0, 0, newSize.width, newSize.height)
    }

    fun compare(svg: String): Boolean {
      return this.svg == svg
    }

    fun update(svg: String) {
      this.svg = svg

      // Clears the size and measurements, so the panel collapses to 0x0 until the new SVG reports
      // its dimensions.
      size = Dimension(0, 0)
      initialImageDimension = null
      reverseAspectRatio = 0.0

      resetOutputInlayCustomHeight(parent)

      // Drop the first line if it is a doctype declaration
      val svgWithoutDoctype = if (svg.startsWith("<!")) {
        // Cuts only the first line's characters and keeps its line terminator.
        svg.substring(svg.lineSequence().first().length)
      }
      else {
        svg
      }
      // A fresh nonce for each page lets the CSP admit only the inline script generated below, not
      // scripts embedded in the SVG.
      val scriptNonce = generateScriptNonce()
      // The script sends "w h" when the SVG has a positive explicit width and height, and
      // otherwise sends "R" followed by viewBox height/width. It then removes width and height so
      // the SVG scales with the page.
      val htmlContent = """<!doctype html>
<html>
<head>
<meta http-equiv='Content-Security-Policy' content="script-src 'nonce-$scriptNonce'">
<style type='text/css'>
body {
  margin: 0;
  overflow-y: hidden;
}
svg {
  max-height: 100vh;
}
</style>
</head>
<body>
$svgWithoutDoctype
<script type='text/javascript' nonce='$scriptNonce'>
${jsCodeSettingBackgroundToEditorColor()};

let payload;

let svg = document.getElementsByTagName("svg")[0];
svg.setAttribute("preserveAspectRatio", "xMinYMin meet");
if (svg.hasAttribute("width") && svg.hasAttribute("height")) {
  let w = svg.width.baseVal.value;
  let h = svg.height.baseVal.value;
  if (w > 0 && h > 0) {
    payload = w + ' ' + h;
  }
}
if (!payload) {
  payload = 'R' + svg.viewBox.baseVal.height / svg.viewBox.baseVal.width;
}
svg.removeAttribute("width");
svg.removeAttribute("height");

window.${resizeJsQuery.funcName}({request: payload});
</script>
</body>
</html>
"""
      browser.loadHTML(htmlContent)
    }

    // May run from the JPanel constructor before the browser is assigned
    private fun updateUiImpl() {
      browser?.cefBrowser?.run {
        executeJavaScript(jsCodeSettingBackgroundToEditorColor(), url, 0)
      }
    }

    /**
     * Examples: "400.5 300" stores a natural size of 401x300 and a ratio of about 0.749, while
     * "R0.5" clears the natural size and stores a ratio of 0.5. Any parse error is logged instead
     * of being thrown.
     */
    private fun resizeJsQueryHandler(payload: String): JBCefJSQuery.Response {
      try {
        if (payload.startsWith("R")) {
          initialImageDimension = null
          reverseAspectRatio = payload.substring(1).toDouble()
        }
        else {
          val (width, height) = payload.split(' ', limit = 2).map(String::toDouble)
          initialImageDimension = ceil(width).toInt() to ceil(height).toInt()
          reverseAspectRatio = height / width
        }
        revalidate() // enforce calling doLayout
      }
      catch (err: Exception) {
        thisLogger().error("Failed to get height of an SVG image rendered via JCef, payload: $payload", err)
      }
      // Returns an empty response whether or not parsing succeeded.
      return JBCefJSQuery.Response("")
    }

    companion object {
      private val nonceRandom = SecureRandom()

      private fun generateScriptNonce(): String {
        // 18 random bytes encode to a 24-character Base64 string with no padding.
        val bytes = ByteArray(18)
        nonceRandom.nextBytes(bytes)
        return Base64.getEncoder().encodeToString(bytes)
      }

      private fun onResizeRequest(weakThis: WeakReference<JupyterSvgComponent>, payload: String): JBCefJSQuery.Response? {
        return weakThis.get()?.resizeJsQueryHandler(payload)
      }
    }
  }

  override val componentClass: Class<JupyterSvgComponent> = JupyterSvgComponent::class.java
  override val outputDataKeyClass: Class<JupyterSvgDataKey> = JupyterSvgDataKey::class.java
  /**
   * SAME is returned only for identical SVG text, and any other SVG yields COMPATIBLE.
   */
  override fun match(component: JupyterSvgComponent, outputDataKey: JupyterSvgDataKey): NotebookOutputComponentFactory.Match =
    if (component.compare(outputDataKey.svg)) NotebookOutputComponentFactory.Match.SAME else NotebookOutputComponentFactory.Match.COMPATIBLE

  override fun updateComponent(editor: EditorImpl, component: JupyterSvgComponent, outputDataKey: JupyterSvgDataKey) {
    component.update(outputDataKey.svg)
  }

  override fun createComponent(editor: EditorImpl, output: JupyterSvgDataKey): NotebookOutputComponentFactory.CreatedComponent<JupyterSvgComponent> {
    val component = JupyterSvgComponent()
    // Loads the page right after construction, so the browser starts measuring at once.
    component.update(output.svg)
    // The trailing lambda returns the bundle message for a collapsed SVG output.
    return NotebookOutputComponentFactory.CreatedComponent(
      component,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      null,
      false,
      true
    ) { JupyterBundle.message("notebook.collapsed.svg.output.text") }
  }
}
