/*
 * Sources of a package install; the only source is the run dialog.
 */
package com.intellij.jupyter.core.fus

enum class JupyterInstallSource {
  RUN_DIALOG
}
