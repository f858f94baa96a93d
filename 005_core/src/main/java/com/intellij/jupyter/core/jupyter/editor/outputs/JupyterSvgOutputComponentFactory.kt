/*
 * Renders SVG cell outputs inside an off-screen JCEF browser hosted by a Swing panel. The factory
 * builds a component and loads the markup; later keys with other markup reuse the component
 * through updateComponent. update wraps the SVG in an HTML page whose script sends either the
 * image's own size or its viewBox ratio back through a JS query. The handler stores those values
 * and revalidates, and stretchedSize turns them into both the preferred size and the child
 * browser's bounds. Until the page reports, the size stays 0x0.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.extensions.jsCodeSettingBackgroundToEditorColor
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.util.fitToRatioOf
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.CreatedComponent
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.Match
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.WidthStretching
import com.intellij.notebooks.visualization.outputs.resetOutputInlayCustomHeight
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery

import java.awt.Dimension
import java.lang.ref.WeakReference

import javax.swing.JPanel

import kotlin.math.ceil

internal class JupyterSvgOutputComponentFactory : NotebookOutputComponentFactory<JupyterSvgOutputComponentFactory.JupyterSvgComponent, JupyterSvgDataKey> {
  override val componentClass: Class<JupyterSvgComponent> = JupyterSvgComponent::class.java
  override val outputDataKeyClass: Class<JupyterSvgDataKey> = JupyterSvgDataKey::class.java

  /**
   * Equal markup needs no work; any other SVG still counts as compatible, so the existing
   * component is kept and reloaded rather than replaced.
   */
  override fun match(component: JupyterSvgComponent, outputDataKey: JupyterSvgDataKey): Match =
    when {
      component.compare(outputDataKey.svg) -> Match.SAME
      else -> Match.COMPATIBLE
    }

  override fun updateComponent(editor: EditorImpl,
                               component: JupyterSvgComponent,
                               outputDataKey: JupyterSvgDataKey) {
    component.update(outputDataKey.svg)
  }

  override fun createComponent(editor: EditorImpl,
                               outputDataKey: JupyterSvgDataKey): NotebookOutputComponentFactory.CreatedComponent<JupyterSvgComponent> =
    JupyterSvgComponent().apply {
      update(outputDataKey.svg)
    }.let {
      CreatedComponent(
        it,
        WidthStretching.STRETCH_AND_SQUEEZE,
        false,
        true
      ) { JupyterBundle.message("notebook.collapsed.svg.output.text") }
    }


  /**
   * Uses a null layout, so doLayout places the single browser child by hand.
   */
  class JupyterSvgComponent : JPanel(null), Disposable {
    private var svg: String? = null

    /**
     * Registering the browser as a child disposable ties its lifetime to this panel, which is why
     * dispose itself has nothing to do.
     */
    private val browser: JBCefBrowserBase = JBCefBrowser.createBuilder().setOffScreenRendering(true).setMouseWheelEventEnable(false).build().also {
      Disposer.register(this, it)
    }
    private val resizeJsQuery = JBCefJSQuery.create(browser).also { resizeJsQuery ->
      // We specifically use weak reference here to execute the 'handler' function only if the component is still alive
      val weakThis = WeakReference(this)
      resizeJsQuery.addHandler { payload: String -> weakThis.get()?.resizeJsQueryHandler(payload) }
    }

    /**
     * Intrinsic pixel size rounded up, or null when only a ratio is known.
     */
    private var initialImageDimension: Pair<Int, Int>? = null
    /**
     * Height divided by width; 0.0 means the page has not reported yet, which keeps the preferred
     * size at 0x0.
     */
    private var reverseAspectRatio: Double = 0.0

    init {
      add(browser.component)
      updateUiImpl()
    }

    override fun dispose() {
    }

    /**
     * Swing calls this on look-and-feel changes, so the page background is re-synced with the
     * editor colors.
     */
    override fun updateUI() {
      super.updateUI()
      updateUiImpl()
    }

    override fun getPreferredSize(): Dimension = stretchedSize

    /**
     * Example with payload "800 600" (ratio 0.75) and height 0: width 1000 yields the intrinsic
     * 800x600, while width 400 yields 400x300 before fitToRatioOf is applied.
     */
    private val stretchedSize: Dimension
      get() {
        val initialImageDimension = initialImageDimension
        return when {
          reverseAspectRatio <= 0 ||
          width <= 0 -> Dimension(0, 0)

          height > 0 -> Dimension(width, height)

          initialImageDimension != null &&
          width >= initialImageDimension.first -> Dimension(initialImageDimension.first, initialImageDimension.second)

          else -> Dimension(width, ceil(width * reverseAspectRatio).toInt()).fitToRatioOf(Dimension(10_000, 2_000))
        }
      }

    override fun doLayout() {
      // There is a single component added
      assert(componentCount == 1)
      val child = getComponent(0)!!
      val toBe = stretchedSize
      // Revalidating only when a positive target differs from the child's size lets the parent
      // re-query the preferred size without looping on an unchanged size. The bounds are still set
      // every time.
      if (toBe.width > 0 && toBe.height > 0 && child.size != toBe) {
        revalidate()
      }
      child.setBounds(0, 0, toBe.width, toBe.height)
    }

    fun compare(svg: String): Boolean {
      return this.svg == svg
    }

    /**
     * Clearing the size, ratio and intrinsic dimensions makes the preferred size 0x0 until the new
     * page reports, and the parent inlay's custom height is dropped as well.
     */
    fun update(svg: String) {
      this.svg = svg
      // Resetting a working svg component size
      size = Dimension(0, 0)
      initialImageDimension = null
      reverseAspectRatio = 0.0
      parent.resetOutputInlayCustomHeight()

      // Markup starting with "<!", such as a DOCTYPE line, loses its first line, because it is
      // embedded inside the HTML body. The newline after that line is kept.
      val svgWithoutDoctype =
        if (svg.startsWith("<!")) svg.substring(svg.lineSequence().first().length)
        else svg

      // The script reports "w h" when both width and height attributes are positive, otherwise "R"
      // followed by the viewBox height/width. It then removes those attributes so the SVG scales
      // to the viewport, which the CSS caps at the viewport height.
      val html =
        """<!doctype html>
<html>
<head>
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
<script type='text/javascript'>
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

      browser.loadHTML(html)
    }

    private fun updateUiImpl() {
      // Setting a background color matching the editor; the browser is not yet created when called from the JPanel constructor
      browser?.cefBrowser?.let { cefBrowser ->
        cefBrowser.executeJavaScript(jsCodeSettingBackgroundToEditorColor(), cefBrowser.url, 0)
      }
    }

    /**
     * "R0.5" stores only the ratio 0.5. "640.5 480" stores 641x480 and the ratio 480/640.5. A
     * parse failure is logged, and the reply is empty in both cases.
     */
    private fun resizeJsQueryHandler(payload: String): JBCefJSQuery.Response {
      try {
        if (payload.startsWith("R")) {
          initialImageDimension = null
          reverseAspectRatio = payload.substring(1).toDouble()
        }
        else {
          val (w, h) = payload.split(' ', limit = 2).map(String::toDouble)
          initialImageDimension = ceil(w).toInt() to ceil(h).toInt()
          reverseAspectRatio = h / w
        }
        // Triggers a new layout, so stretchedSize and doLayout pick up the size just reported.
        revalidate()
      }
      catch (err: Exception) {
        Logger.getInstance(JupyterSvgComponent::class.java)!!.error("Failed to get height of an SVG image rendered via JCef, payload: $payload", err)
      }
      return JBCefJSQuery.Response("")
    }
  }
}
