/*
 * Carries what a table data handler needs to generate code: the data file location, its extension,
 * the generation situation, an index and an optional dataframe name. The location is held as one
 * of two PathData variants. One is file-backed and tied to a notebook file and project. The other
 * is a bare path string with an optional project. Callers pick the variant by choosing one of the
 * two public constructors, and the derived properties and resolveFilePath switch on that variant.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.utils.JupyterPathUtils
import com.intellij.openapi.project.Project
import com.intellij.util.PathUtilRt
import java.io.File

class TableDataFileDropHandlerContext private constructor(
  val pathData: PathData,
  val fileExtension: String,
  val generationContext: DataInputCodeGenerationContext,
  val fileIndex: Int = 0,
  val dataframeName: String? = null,
) {
  /* For a plain path without a backing file */
  constructor(
    pathToDataFile: String,
    fileExtension: String,
    project: Project?,
    generationContext: DataInputCodeGenerationContext,
    fileIndex: Int = 0,
    dataframeName: String? = null
  ) : this(
    PathData.Lightweight(pathToDataFile, project),
    fileExtension,
    generationContext,
    fileIndex,
    dataframeName,
  )

  /* For file-based files */
  constructor(
    notebookFile: BackedNotebookVirtualFile,
    fileExtension: String,
    project: Project,
    tableDataFile: File,
    generationContext: DataInputCodeGenerationContext,
    fileIndex: Int = 0,
    dataframeName: String? = null
  ) : this(
    PathData.FileBased(notebookFile, tableDataFile, project),
    fileExtension,
    generationContext,
    fileIndex,
    dataframeName,
  )

  /**
   * For a bare path the name is cut at its last dot, so "dir/b.tar.csv" gives "b.tar", and a name
   * without a dot stays whole.
   */
  val dataFileNameWithoutExtension: String
    get() = when (pathData) {
      is PathData.FileBased -> pathData.tableDataFile.nameWithoutExtension
      is PathData.Lightweight -> PathUtilRt.getFileName(pathData.pathToDataFile).substringBeforeLast(".")
    }
  val projectOrNull: Project?
    get() = when (pathData) {
      is PathData.FileBased -> pathData.project
      is PathData.Lightweight -> pathData.projectOrNull
    }

  /**
   * Tries to resolve the path to the data file.
   *
   * [JupyterPathUtils.getFilePresentableString] for [PathData.FileBased] or gets direct path for [PathData.Lightweight]
   */
  fun resolveFilePath(): String {
    return when (pathData) {
      is PathData.FileBased -> {
        // Built from the data file, the project and the notebook file's path rather than returned
        // verbatim, unlike the bare-path case.
        JupyterPathUtils.getFilePresentableString(pathData.tableDataFile.toPath(), pathData.project, pathData.notebookFile.file.toNioPath())
      }
      is PathData.Lightweight -> pathData.pathToDataFile
    }
  }

  sealed interface PathData {
    data class FileBased internal constructor(
      val notebookFile: BackedNotebookVirtualFile,
      val tableDataFile: File,
      val project: Project,
    ) : PathData

    data class Lightweight internal constructor(
      val pathToDataFile: String,
      val projectOrNull: Project? = null,
    ) : PathData
  }
}
