/*
 * Builds a zip archive at targetZip that holds each directory in dirsToAdd under its own name, as
 * a suspendable closure run with a coroutine scope. The parent directory is created first if it is
 * missing. Both output streams are closed when the block ends, even on failure. Progress is
 * reported per directory. A directory that fails to be added is logged and skipped, so the
 * resulting archive may hold only some of the directories.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.util.progress.forEachWithProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.util.io.ZipUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope

internal class PyJupyterRemoteVariablesArchiveToZipFileClosure2(
  val targetZip: Path,
  val dirsToAdd: List<File>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val parent = targetZip.parent
    if (!Files.exists(parent)) {
      Files.createDirectories(targetZip.parent)
    }
    // Opening this stream replaces any existing file at targetZip, so the archive never keeps
    // entries from an earlier run.
    val zipFile = targetZip.toFile()
    FileOutputStream(zipFile).use { fileOutputStream ->
      ZipOutputStream(fileOutputStream).use { zip ->
        reportSequentialProgress(2) { reporter ->
          reporter.itemStep(JupyterBundle.message("progress.prepare.utils.for.upload"))
          dirsToAdd.forEachWithProgress { dir ->
            try {
              // Hidden (dot-prefixed) entries are left out of the archive
              ZipUtil.addDirToZipRecursively(zip, zipFile, dir, dir.name, { file: File -> !file.name.startsWith(".") }, null)
            }
            catch (t: Throwable) {
              // Catching here keeps one failing directory from stopping the loop, and the archive
              // is still finished with the others.
              scope.thisLogger().error("Cannot add dir $dir to zip", t)
            }
          }
        }
      }
    }
  }
}
