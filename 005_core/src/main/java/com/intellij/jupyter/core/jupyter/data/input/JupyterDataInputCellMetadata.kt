/*
 * Holds what a data-input cell records about its source: a presentable file path and a variable
 * name. Jackson writes them under snake_case keys in alphabetical order, omits null fields and
 * ignores unknown keys when reading. create and copy build instances from a Path by converting it
 * to presentable form, and getFilePath turns that string back into a Path.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.Path

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
data class JupyterDataInputCellMetadata(
  @JsonProperty("file_name")
  val presentableFilePath: String?,

  @JsonProperty("variable_name")
  val variableName: String?,
) {
  /**
   * A blank string such as "  " counts as no file, even though it is not null.
   */
  fun hasFileMetadata(): Boolean = !presentableFilePath.isNullOrBlank()

  companion object {
    /**
     * Name of the metadata field.
     */
    const val KEY = "import_data_from_file"

    val default = JupyterDataInputCellMetadata(null, null)

    // When both arguments are null, the shared default is returned; when only the file is null,
    // only the variable name is kept.
    fun create(file: Path?, variableName: String?, project: Project, notebookPath: Path?): JupyterDataInputCellMetadata {
      if (file == null && variableName == null) return default
      if (file == null) return JupyterDataInputCellMetadata(null, variableName)
      val filePath = JupyterPathUtils.getFilePresentableString(file, project, notebookPath)
      return JupyterDataInputCellMetadata(filePath, variableName)
    }
  }

  /**
   * Keeps the current variable name and replaces only the file; a null file drops the stored path.
   */
  fun copy(file: Path?, project: Project, notebookPath: Path?): JupyterDataInputCellMetadata =
    create(
      file = file,
      variableName = variableName,
      project = project,
      notebookPath = notebookPath,
    )

  /**
   * Resolution order: an absolute path is returned as is, a path starting with "~/" is expanded to
   * the user's home, and anything else is resolved against the notebook's folder. For example,
   * "data/a.csv" with the notebook at /p/nb.ipynb gives /p/data/a.csv. The result is null when the
   * notebook path or its parent is missing.
   */
  fun getFilePath(notebookPath: Path?): Path? {
    if (presentableFilePath == null) return null
    val filePathObject = Path.of(presentableFilePath)
    if (filePathObject.isAbsolute) return filePathObject
    if (presentableFilePath.startsWith("~/")) {
      val expandedPath = FileUtil.expandUserHome(presentableFilePath)
      return Path.of(expandedPath)
    }
    return notebookPath?.parent?.resolve(presentableFilePath)
  }
}
