/*
 * Supplies the Jupyter productivity feature definitions from a single XML resource and attaches
 * the Jupyter applicability filter, so those features count only for Python-capable projects.
 */
package com.intellij.jupyter.py.featureStatistics

import com.intellij.featureStatistics.ApplicabilityFilter
import com.intellij.featureStatistics.ProductivityFeaturesProvider

class JupyterProductivityFeaturesProvider : ProductivityFeaturesProvider() {
  override fun getXmlFilesUrls(): List<String> = listOf("JupyterProductivityFeatures.xml")

  override fun getApplicabilityFilters(): Array<ApplicabilityFilter> = arrayOf(JupyterFeaturesApplicabilityFilter())
}
