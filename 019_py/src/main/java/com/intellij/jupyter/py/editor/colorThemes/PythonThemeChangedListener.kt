/*
 * When the notebook theme changes, runs a bundled Python patch in the kernel session for each of
 * bokeh, plotly and seaborn that the notebook imports. It then calls that library's setter with
 * the new dark flag.
 */
package com.intellij.jupyter.py.editor.colorThemes

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeChangedEvent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.ThemeChangedListener
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.PyImportStatementBase

class PythonThemeChangedListener : ThemeChangedListener {
  /**
   * Recomputed on every access from resources named after each framework. A missing resource fails
   * the !! check.
   */
  private val patches: Collection<Pair<String, String>>
    get() = listOf("bokeh", "plotly", "seaborn").map { framework ->
      val url = javaClass.getResource("$framework.py")!!
      framework to url.readText()
    }

  override fun themeChanged(event: JupyterThemeChangedEvent) {
    val project = event.editor.project ?: return
    val session = event.session ?: return
    val currentTheme = if (event.isDarcula) "True" else "False"
    val jupyterImports = runReadAction {
      val psiFiles = PsiManager.getInstance(project).findViewProvider(event.editor.virtualFile ?: return@runReadAction null)
      val firstPythonPsi = psiFiles?.allFiles?.firstOrNull { it.language.isKindOf(PythonLanguage.INSTANCE) }
      val importStatements = PsiTreeUtil.getChildrenOfType(firstPythonPsi, PyImportStatementBase::class.java)
      // Joins all imported names with newlines. A missing editor file, Python PSI or import list
      // ends the handler.
      importStatements?.flatMap { it.fullyQualifiedObjectNames }?.joinToString("\n")
    } ?: return

    // This is a substring match, so an import of plotly.express selects the plotly patch.
    patches.filter { jupyterImports.contains(it.first) }.forEach { (lib, patch) ->
      session.execute(patch, {}, emptyList(), true)
      val setThemeFunction = "__jb_set_theme_$lib"
      // Calls the setter and then deletes it, so its name does not stay in the kernel namespace.
      session.execute("$setThemeFunction($currentTheme) \ndel $setThemeFunction", {}, emptyList(), true)
    }
  }
}
