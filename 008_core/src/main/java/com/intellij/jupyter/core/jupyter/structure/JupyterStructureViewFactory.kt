/*
 * Chooses the structure view for notebook files. With the registry flag on, it builds the Jupyter
 * structure for a JupyterFile; otherwise it hands the file's markdown PSI to the markdown
 * structure view factory.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile

import org.jetbrains.plugins.notebooks.psi.jupyter.markdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

class JupyterStructureViewFactory : PsiStructureViewFactory {

  /**
   * Looked up once for each factory instance; when it is null, getStructureViewBuilder returns
   * null on the fallback path.
   */
  private val mdStructureViewFactory = getMarkdownStructureViewFactory()

  override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
    if (Registry.`is`("jupyter.new.structure.view")) {
      // When the flag is on, any file that is not a JupyterFile gets null.
      return (psiFile as? JupyterFile)?.let { JupyterStructureViewBuilder(it) }
    }
    if (psiFile.language == markdownLanguage) return null
    // Fall back to the markdown structure of the notebook's markdown view
    val markdownPsi = psiFile.viewProvider.getPsi(markdownLanguage)
    return mdStructureViewFactory?.getStructureViewBuilder(markdownPsi)
  }

  private fun getMarkdownStructureViewFactory(): PsiStructureViewFactory? {
    // Matches extensions by the markdown language id and takes the first match.
    return PsiStructureViewFactory.EP_NAME.iterable.find { (it as LanguageExtensionPoint<*>).language == markdownLanguage.id }?.instance
  }

}
