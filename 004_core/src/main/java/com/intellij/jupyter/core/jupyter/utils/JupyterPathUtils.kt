/*
 * Turns file paths into short display strings, trying the containing module's base path, then the
 * project base path, then the user home, and finally the absolute path. One variant relativizes to
 * these roots, while the notebook variant relativizes to the notebook's folder, which it does only
 * when file and notebook share a root. Separators become forward slashes, except that the user
 * variant returns home-relative results exactly as FileUtil formats them.
 */
package com.intellij.jupyter.core.jupyter.utils

import com.intellij.jupyter.core.jupyter.helper.basePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties

import java.nio.file.Path

object JupyterPathUtils {
  fun getFileUserPresentableString(file: Path, project: Project): String {
    // Path.startsWith compares whole name elements, so a module at /p/mod does not match a file
    // under /p/mod2. The first matching module in iteration order wins.
    val resultModule = project
      .modules
      .asSequence()
      .mapNotNull { it.basePath }
      .firstOrNull { file.startsWith(it) }
    if (resultModule != null) {
      // For example, module base /p/m and file /p/m/data/x.csv give data/x.csv.
      return Path.of(resultModule).relativize(file).toString().replace('\\', '/')
    }
    val projectPath = project.basePath
    if (projectPath != null && file.startsWith(projectPath)) {
      val projectRoot = Path.of(projectPath)
      return projectRoot.relativize(file).toString().replace('\\', '/')
    }
    val homePath = Path.of(SystemProperties.getUserHome())
    if (file.startsWith(homePath)) {
      return FileUtil.getLocationRelativeToUserHome(file.toAbsolutePath().toString())
    }
    return file.toAbsolutePath().toString().replace('\\', '/')
  }

  /**
   * Relative to the notebook's folder when the notebook path is known, else the user presentable form.
   */
  fun getFilePresentableString(file: Path, project: Project, notebookPath: Path?): String =
    if (notebookPath != null) getFileNotebookRelativizedString(file, project, notebookPath) else getFileUserPresentableString(file, project)

  fun getFileNotebookRelativizedString(
    file: Path,
    project: Project,
    notebookPath: Path
  ): String {
    return doGetFileNotebookRelativizedString(file, project, notebookPath).replace('\\', '/')
  }

  private fun doGetFileNotebookRelativizedString(
    file: Path,
    project: Project,
    notebookPath: Path
  ): String {
    // A module counts only when it contains both the file and the notebook.
    val resultModule = project.modules
      .asSequence()
      .mapNotNull { it.basePath }
      .firstOrNull { file.startsWith(it) && notebookPath.startsWith(it) }
    // A notebook path with no parent skips both relative branches and falls back to the home or
    // absolute form.
    val notebookDirMaybe = notebookPath.parent
    if (resultModule != null && notebookDirMaybe != null) {
      // For example, notebook /p/m/nb/a.ipynb and file /p/m/data/x.csv give ../data/x.csv.
      return notebookDirMaybe.relativize(file).toString()
    }
    val projectPath = project.basePath
    if (projectPath != null && file.startsWith(projectPath) && notebookPath.startsWith(projectPath)) {
      if (notebookDirMaybe != null) {
        return notebookDirMaybe.relativize(file).toString()
      }
    }
    val homePath = Path.of(SystemProperties.getUserHome())
    if (file.startsWith(homePath)) {
      return FileUtil.getLocationRelativeToUserHome(file.toAbsolutePath().toString())
    }
    return file.toAbsolutePath().toString()
  }
}
