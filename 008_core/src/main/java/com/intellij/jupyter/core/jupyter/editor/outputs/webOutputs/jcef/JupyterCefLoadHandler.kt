/*
 * Handles page-load events of a JCEF browser that shows web templates. When a page finishes
 * loading with status 200, the handler injects a link-processing script and an
 * openInExternalBrowser bridge, then adds a style that scales Markdown text. The bridge relies on
 * a JS query created in the constructor. That query is registered for disposal with the browser,
 * so it is released together with the browser.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef

import com.intellij.ide.BrowserUtil
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchIO
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.ui.jcef.JBCefPsiNavigationUtils

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

/**
 * Handling JCEF page events for web templates
 */
@Suppress("UnstableApiUsage")
class JupyterCefLoadHandler(browserBase: JBCefBrowserBase) : CefLoadHandlerAdapter() {

  private val queryOpenInBrowser: JBCefJSQuery = JBCefJSQuery.create(browserBase)

  init {
    Disposer.register(browserBase, queryOpenInBrowser)
    // The handler tries IDE navigation first and opens the link in the system browser only when
    // navigation reports failure. It always returns null, so the page gets no reply.
    queryOpenInBrowser.addHandler { tailedLink ->
      val link = tailedLink
        if (JBCefPsiNavigationUtils.navigateTo(link)) return@addHandler null
        BrowserUtil.browse(link)
      return@addHandler null
    }
  }

  override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
    // Pages that fail or return any status other than 200 receive no scripts.
    if (httpStatusCode != 200) return
    // Routes links clicked in the page to the IDE navigation or the external browser
    val js = """
         $processLinksJs
          window.__IntelliJTools.openInExternalBrowser = function(link) {
                ${queryOpenInBrowser.inject("link")} 
          };"""
    browser.executeJavaScript(js, browser.url, 0)
    updateMarkdownFontSize(browser)
  }

  /**
   * Applies the Markdown cells font scale from the Jupyter settings to an already opened notebook document.
   */
  private fun updateMarkdownFontSize(cefBrowser: CefBrowser) {
    // The settings are read and the script is run inside launchIO. For example, a scale of 120
    // yields font-size: 120%. A new style element is appended on every successful load.
    launchIO {
      val scale = JupyterDSSettings.instance.markdownScalePercentage
      val js = """
        // Create a new style element
        var style = document.createElement('style');
        
        // Create a rule
        var rule = '.jp-RenderedMarkdown { font-size: $scale% !important; }';
        
        // Set the rules for the style element
        style.innerHTML = rule;
        
        // Append the style element to the head of the document
        document.head.appendChild(style);
      """.trimMargin()

      cefBrowser.executeJavaScript(js, cefBrowser.url, 0)
    }
  }

  companion object {
    /**
     * The script is read from the classpath on first use, relative to this class. The value is
     * null if the resource is not found.
     */
    val processLinksJs: String? by lazy { javaClass.getResourceAsStream("processLinks.js")?.bufferedReader()?.readText() }
  }
}
