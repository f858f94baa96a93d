/*
 * Holds a notebook format version as major and minor numbers, ordered by major first and then by
 * minor (so 4.10 sorts after 4.5), and printed as "major.minor".
 */
package com.intellij.jupyter.core.jupyter.nbformat.schema

import kotlin.comparisons.compareValuesBy

data class JupyterNotebookSchemaVersion(val major: Int, val minor: Int) : Comparable<JupyterNotebookSchemaVersion> {
  override fun compareTo(other: JupyterNotebookSchemaVersion): Int = compareValuesBy(this, other, { it.major }, { it.minor })
  override fun toString(): String = "$major.$minor"
}

val JUPYTER_NOTEBOOK_SCHEMA_VERSION_4_5: JupyterNotebookSchemaVersion = JupyterNotebookSchemaVersion(4, 5)
