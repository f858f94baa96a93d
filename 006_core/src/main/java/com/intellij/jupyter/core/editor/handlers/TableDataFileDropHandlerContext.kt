/*
 * Holds what code generation needs for a dropped table data file: its path, extension, generation
 * context, index and optional dataframe name. The two public constructors pick a PathData form.
 * FileBased keeps the notebook, the File and the project, so the path can be made relative to the
 * notebook. Lightweight keeps a plain path string and an optional project. The properties and path
 * methods branch on that sealed choice.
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

  constructor(
    notebookFile: BackedNotebookVirtualFile,
    fileExtension: String,
    project: Project,
    tableDataFile: File,
    generationContext: DataInputCodeGenerationContext,
    fileIndex: Int = 0,
    dataframeName: String? = null,
  ) : this(
    pathData = PathData.FileBased(notebookFile, tableDataFile, project),
    fileExtension = fileExtension,
    generationContext = generationContext,
    fileIndex = fileIndex,
    dataframeName = dataframeName,
  )

  constructor(
    pathToDataFile: String,
    fileExtension: String,
    project: Project?,
    generationContext: DataInputCodeGenerationContext,
    fileIndex: Int = 0,
    dataframeName: String? = null,
  ) : this(
    pathData = PathData.Lightweight(pathToDataFile, project),
    fileExtension = fileExtension,
    generationContext = generationContext,
    fileIndex = fileIndex,
    dataframeName = dataframeName,
  )

  /**
   * Lightweight takes the last path segment and cuts at its last dot, so "data.tar.csv" gives
   * "data.tar". A name without a dot is returned whole.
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
   * For FileBased, the path is computed relative to the notebook file with the project's help.
   * Lightweight returns the stored string unchanged, whether relative or absolute.
   */
  fun resolveFilePath(): String = when (pathData) {
    is PathData.FileBased -> {
      JupyterPathUtils.getFileNotebookRelativedString(
        toResolve = pathData.tableDataFile.toPath(),
        project = pathData.project,
        notebook = pathData.notebookFile.file.toNioPath(),
      )
    }
    is PathData.Lightweight -> pathData.pathToDataFile
  }

  /**
   * For Lightweight this is the same string as resolveFilePath; no conversion to an absolute path
   * happens.
   */
  fun absoluteFilePath(): String = when (pathData) {
    is PathData.FileBased -> pathData.tableDataFile.absolutePath
    is PathData.Lightweight -> pathData.pathToDataFile
  }

  /**
   * Sealed, so the when branches above cover every case without an else branch.
   */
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
