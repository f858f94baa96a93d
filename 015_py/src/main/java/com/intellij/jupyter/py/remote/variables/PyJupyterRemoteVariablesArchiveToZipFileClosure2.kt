/*
 * Packs a list of directories into one zip archive at a target path, as a suspendable closure
 * whose scope argument goes unused. It creates the parent directory if needed, opens the file and
 * zip streams in nested use blocks so both close even on failure, and adds each directory under
 * sequential progress reporting.
 */
package com.intellij.jupyter.py.remote.variables

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.platform.util.progress.forEachWithProgress
import com.intellij.platform.util.progress.reportSequentialProgress
import com.intellij.util.io.ZipUtil
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipOutputStream

internal class PyJupyterRemoteVariablesArchiveToZipFileClosure2(
  private val targetZip: Path,
  private val dirsToAdd: List<File>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (!Files.exists(targetZip.parent)) {
      Files.createDirectories(targetZip.parent)
    }

    val targetZipFile = targetZip.toFile()
    FileOutputStream(targetZipFile).use {
      ZipOutputStream(it).use { zip ->
        reportSequentialProgress(2) { reporter ->
          reporter.itemStep(JupyterBundle.message("progress.prepare.utils.for.upload"))
          // The empty prefix places each directory's contents at the archive root, and each
          // directory counts as one progress item.
          dirsToAdd.forEachWithProgress { dir ->
            ZipUtil.addDirToZipRecursively(zip, targetZipFile, dir, "", null, null)
          }
        }
      }
    }
  }
}
