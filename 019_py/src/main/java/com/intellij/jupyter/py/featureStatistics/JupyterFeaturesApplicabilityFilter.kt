/*
 * Decides whether Jupyter productivity features apply to a project: only if it has a Python SDK
 * or, failing that, any facet of the registered facet type whose string id is "Python".
 */
package com.intellij.jupyter.py.featureStatistics

import com.intellij.facet.FacetType
import com.intellij.facet.ProjectFacetManager
import com.intellij.featureStatistics.ApplicabilityFilter
import com.intellij.openapi.project.Project
import com.jetbrains.python.sdk.getPythonSdk

internal class JupyterFeaturesApplicabilityFilter : ApplicabilityFilter {
  override fun getPrefix(): String = "jupyter"

  override fun isApplicable(featureId: String, project: Project?): Boolean {
    if (project == null) return false
    if (project.getPythonSdk() != null) return true
    // Null when no such facet type is registered, which makes the filter answer false.
    val pythonFacetType = FacetType.EP_NAME.extensionList.find { it.stringId == "Python" }
    return pythonFacetType?.let { type -> ProjectFacetManager.getInstance(project).hasFacets(type.id) } ?: false
  }
}
