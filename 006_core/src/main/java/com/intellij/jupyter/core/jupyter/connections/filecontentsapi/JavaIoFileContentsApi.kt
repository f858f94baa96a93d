/*
 * Serves the contents API from a local directory tree through java.io. Every public call first
 * maps its path through getFile, which rejects paths whose normalized form leaves the root. The
 * node builders then turn a File into a DirectoryModel, FileModel or NotebookModel, reading
 * content only when asked. Writers return a JavaIoFileWriterOutputStream, which calls back into
 * getLeafFileNode for its model.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class JavaIoFileContentsApi(private val root: File) : FileContentsApi {
  private fun getFile(path: String): File {
    // Example: with root /r, path "a/../../x" normalizes to /x, which does not start with /r, so
    // the call throws IOException before touching disk.
    val base = root.toPath().toAbsolutePath().normalize()
    val resolved = base.resolve(path).normalize()
    if (!resolved.startsWith(base)) throw IOException("Path $path is outside of contents root $root")
    return root.resolve(path)
  }

  /**
   * Children are built without content, so a listing is one level deep. If listFiles returns null
   * on an I/O error, the content is null.
   */
  private fun getDirectoryNode(file: File, contentNeeded: Boolean): DirectoryModel {
    if (!file.isDirectory) throw RuntimeException("Requesting path $file as a directory, but it's not a directory")
    return DirectoryModel(file.name, if (contentNeeded) {
      file.listFiles()?.map { getDefaultFileNode(it, false) }
    } else {
      null
    }, getZonedLastModified(file))
  }

  /**
   * readBytes loads the whole file into memory.
   */
  private fun getRegularFileNode(file: File, contentNeeded: Boolean): FileModel {
    if (!file.isFile) throw RuntimeException("Requesting path $file as a file, but it's not a file")
    return FileModel(file.name, if (contentNeeded) {
      file.readBytes()
    } else {
      null
    }, getZonedLastModified(file))
  }

  private fun getNotebookNode(file: File, contentNeeded: Boolean): NotebookModel {
    if (!file.isFile) throw RuntimeException("Requesting path $file as a notebook, but it's not a file")
    return NotebookModel(file.name, if (contentNeeded) {
      // The cast throws ClassCastException when the file's top-level JSON value is not an object.
      jackson.readTree(file) as ObjectNode
    } else {
      null
    }, getZonedLastModified(file))
  }

  /**
   * Public so the writer stream can build its model. Only the exact, case-sensitive extension
   * "ipynb" selects the notebook model.
   */
  fun getLeafFileNode(file: File, contentNeeded: Boolean): LeafContentsApiModel {
    if (!file.isFile) throw RuntimeException("Requesting path $file as a leaf node, but it's not a file")
    return if (file.extension == "ipynb") {
      getNotebookNode(file, contentNeeded)
    } else {
      getRegularFileNode(file, contentNeeded)
    }
  }

  /**
   * Neither a directory nor a regular file, for example a missing path, ends in a
   * RuntimeException.
   */
  private fun getDefaultFileNode(file: File, contentNeeded: Boolean): ContentsApiModel = when {
    file.isDirectory -> getDirectoryNode(file, contentNeeded)
    file.isFile -> getLeafFileNode(file, contentNeeded)
    else -> throw RuntimeException("Requesting $file, but it possibly doesn't exist")
  }

  private fun getZonedLastModified(file: File): ZonedDateTime {
    // File.lastModified gives 0 for a missing file, so the time falls back to the epoch in the
    // system zone.
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault())
  }

  override fun <T : ContentsApiModel> getFileNode(path: String, content: Boolean, type: Class<T>): T {
    val file = getFile(path)
    // Dispatch is on the exact class. Any other type, such as ContentsApiModel, is detected from
    // disk, and type.cast throws if the detected kind does not fit the type that was asked for.
    return type.cast(when (type) {
      DirectoryModel::class.java -> {
        getDirectoryNode(file, content)
      }
      FileModel::class.java -> {
        getRegularFileNode(file, content)
      }
      NotebookModel::class.java -> {
        getNotebookNode(file, content)
      }
      else -> {
        getDefaultFileNode(file, content)
      }
    })
  }

  override fun fileWriter(path: String): FileWriterOutputStream = JavaIoFileWriterOutputStream(getFile(path), this)

  override fun writeNotebook(path: String, notebookJson: ObjectNode): NotebookModel {
    val file = getFile(path)
    // Overwrites the file. The returned model reuses the given tree rather than reading the file
    // back.
    jackson.writeValue(file, notebookJson)
    return NotebookModel(file.name, notebookJson, getZonedLastModified(file))
  }

  override fun createDirectory(path: String): DirectoryModel {
    val file = getFile(path)
    // mkdirs creates missing parents. Its result is not used, but getDirectoryNode throws if no
    // directory exists afterwards.
    file.mkdirs()
    return getDirectoryNode(file, true)
  }

  override fun delete(path: String) {
    val file = getFile(path)
    // deleteRecursively returns false after a partial failure, so some entries may already be gone
    // when this throws.
    if (!file.deleteRecursively()) throw IOException("Unable to delete directory $file. Contents root: $root, path: $path.")
  }

  override fun rename(oldPath: String, newPath: String): ContentsApiModel {
    val oldFile = getFile(oldPath)
    val newFile = getFile(newPath)
    oldFile.renameTo(newFile)
    // Describes the entry at its new path, without content.
    return getDefaultFileNode(newFile, false)
  }

  override fun copy(originalPath: String, targetDirectory: String): ContentsApiModel {
    val originalFile = getFile(originalPath)
    val targetFile = getFile(targetDirectory).resolve(originalFile.name)
    // Copies into this directory under the original name, and throws if the target already
    // exists. The returned model describes the copy.
    originalFile.copyTo(targetFile)
    return getDefaultFileNode(targetFile, false)
  }

  override fun toString(): String {
    return "<IO-based file contents API for root '$root'>"
  }
}
