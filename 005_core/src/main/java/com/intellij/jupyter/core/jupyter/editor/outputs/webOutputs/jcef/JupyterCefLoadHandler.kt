/*
 * Connects a JCEF page to the IDE after each successful load: it injects the link-processing
 * script and defines window.__IntelliJTools.openInExternalBrowser, which sends a link through a JS
 * query to handleLink. onLoadEnd stores the loaded browser and applies the markdown font size, and
 * a UI settings subscription applies it again whenever those settings change. The stored browser
 * is the state shared by these paths. Font updates do nothing until a page has loaded or after
 * dispose has cleared the browser.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.ui.jcef.JBCefPsiNavigationUtils
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

class JupyterCefLoadHandler(browserBase: JBCefBrowserBase, val editor: Editor) : CefLoadHandlerAdapter(), Disposable {
  private var browser: CefBrowser? = null
  private val queryOpenInBrowser: JBCefJSQuery = JBCefJSQuery.create(browserBase)

  init {
    // The query is tied to the browser base, so it is disposed with the browser and not with this
    // handler.
    Disposer.register(browserBase, queryOpenInBrowser)

    // The connection is owned by this handler, so it ends on dispose; without a project nothing is
    // subscribed.
    editor.project?.messageBus?.connect(this)?.apply {
      subscribe(
        UISettingsListener.TOPIC,
        object : UISettingsListener {
          override fun uiSettingsChanged(uiSettings: UISettings) {
            updateMarkdownFontSize()
          }
        }
      )
    }

    queryOpenInBrowser.addHandler(::handleLink)
  }

  override fun dispose() {
    browser = null
  }

  override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
    // Non-200 loads are skipped entirely, so the browser is not recorded and font updates keep
    // targeting the previous page, if any.
    if (httpStatusCode != 200) return

    browser.executeJavaScript(
      """
         $processLinksJs
          window.__IntelliJTools.openInExternalBrowser = function(link) {
                ${queryOpenInBrowser.inject("link")} 
          };""", browser.url, 0)

    this.browser = browser
    updateMarkdownFontSize()
  }

  private fun updateMarkdownFontSize() {
    launchBackground {
      // Read inside the background task, so a dispose that runs before the task starts makes it
      // skip.
      val localBrowser = browser ?: return@launchBackground
      val fontSize = (editor as EditorImpl).fontSize
      val scale = JupyterSettings.getInstance().markdownScalePercentage
      val magicConst = 2
      // Example: font size 14 at 150 percent gives 14 * 150 / 100 = 21, plus 2 = 23.
      val resultFontSize = (fontSize * scale / 100) + magicConst // apply the percentage and add magic const

      // The script keeps the unit of the current --jp-content-font-size1 value and only swaps the
      // number, so "13px" becomes "23px".
      val code = """
        (function() {
            const root = document.documentElement;
            const fontSizeVars = ['--jp-content-font-size1'];
            const resultFontSize = $resultFontSize; 
        
            fontSizeVars.forEach((varName) => {
                // Get the current value of the CSS variable
                const currentFontSize = getComputedStyle(root).getPropertyValue(varName).trim();
        
                // Parse the current value to extract the numerical value and unit
                const fontSizeValue = parseFloat(currentFontSize);
                const fontSizeUnit = currentFontSize.match(/[a-zA-Z%]+/)[0];
        
                // Calculate the new scaled value
                const newFontSizeValue = resultFontSize;
        
                // Update the CSS variable with the new value
                root.style.setProperty(varName, newFontSizeValue + fontSizeUnit);
            });
        })();
""".trimMargin()
      localBrowser.executeJavaScript(code, localBrowser.url, 0)
    }
  }

  companion object {
    val processLinksJs: String? by lazy {
      javaClass.getResourceAsStream("processLinks.js")?.bufferedReader(Charsets.UTF_8)?.readText()
    }

    /**
     * Tries in-IDE navigation first and falls back to opening the link externally; either way it
     * sends no response to the page.
     */
    private fun handleLink(request: String): JBCefJSQuery.Response? {
      if (JBCefPsiNavigationUtils.navigateTo(request)) return null
      BrowserUtil.browse(request)
      return null
    }
  }
}
