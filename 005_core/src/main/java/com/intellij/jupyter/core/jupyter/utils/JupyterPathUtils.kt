package com.intellij.jupyter.core.jupyter.utils

import com.intellij.jupyter.core.jupyter.helper.basePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import java.nio.file.Path
import kotlin.io.path.absolutePathString

object JupyterPathUtils {
  fun getFilePresentableString(file: Path, project: Project, notebookPath: Path?): String {
    // A module root only matches when it contains both the file and the notebook; a null
    // notebookPath never matches.
    val matchingModuleRoot = ProjectUtil.getModules(project).asSequence()
      .mapNotNull { it.basePath }
      .firstOrNull {
        file.startsWith(it) && notebookPath != null && notebookPath.startsWith(it)
      }
    val notebookRoot = notebookPath?.parent

    // first case: we are in some project module, so display relative from notebook path
    if (matchingModuleRoot != null && notebookRoot != null) {
      // Separators are normalized to '/', so a Windows path like "data\a.csv" shows as
      // "data/a.csv".
      return notebookRoot.relativize(file).toString().replace('\\', '/')
    }

    // second case: if we are in some project, then relative from notebook path
    val projectRoot = project.basePath
    // This is the fallback when no single module holds both paths but the project root does; both
    // paths must sit under it.
    if (projectRoot != null && file.startsWith(projectRoot)
        && notebookPath != null && notebookPath.startsWith(projectRoot)
        && notebookRoot != null) {
      return notebookRoot.relativize(file).toString().replace('\\', '/')
    }

    // Outside the project, a path under the user home is shortened by FileUtil; any other path is
    // shown absolute with '/' separators.
    val userHome = Path.of(SystemProperties.getUserHome())

    return when {
      // third case: some file is in user home, display it relative to the user home
      file.startsWith(userHome) -> FileUtil.getLocationRelativeToUserHome(file.absolutePathString())
      // fourth case: absolute path
      else -> file.absolutePathString().replace('\\', '/')
    }
  }
}
