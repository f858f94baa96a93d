/*
 * Extends reference search into notebook cell files. If the searched element lives in a backed
 * virtual file whose origin file is in the user's chosen scope, it adds one query over the
 * element's own containing file. Searches whose effective scope is already local are left alone.
 */
package com.intellij.jupyter.core.jupyter.references

import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.psi.PsiReference
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferenceSearcher
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Query

class JupyterReferencesSearcher : ReferenceSearcher {

  override fun collectSearchRequests(parameters: ReferencesSearch.SearchParameters): Collection<Query<out PsiReference>> {
    val vfile = parameters.elementToSearch.containingFile?.virtualFile ?: return emptyList()
    val backedFile = vfile as? BackedVirtualFile ?: return emptyList()

    val file = backedFile.originFile
    if (!parameters.scopeDeterminedByUser.contains(file)) return emptyList()
    // This guard also stops recursion: the nested search below uses a LocalSearchScope, so when it
    // reaches this searcher it returns empty here.
    if (parameters.effectiveSearchScope is LocalSearchScope) return emptyList()

    return listOf(ReferencesSearch.search(ReferencesSearch.SearchParameters(parameters.elementToSearch,
                                                                            LocalSearchScope(parameters.elementToSearch.containingFile),
                                                                            false)))
  }
}
