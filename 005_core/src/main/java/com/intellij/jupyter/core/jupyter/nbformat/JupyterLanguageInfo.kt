/*
 * Read-only contract for notebook language metadata, in which only the name is required.
 */
package com.intellij.jupyter.core.jupyter.nbformat

interface JupyterLanguageInfo {
  val name: String
  val fileExtension: String?
  val mimeType: String?
}
