// Stand-in for the host's virtual file: a file of the local file system, read and written through java.nio.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val parent: VirtualFile?
  abstract val isValid: Boolean
  abstract val isWritable: Boolean
  abstract val timeStamp: Long
  abstract val length: Long
  abstract val fileSystem: VirtualFileSystem
  open val children: Array<VirtualFile> get() = emptyArray()
  open val url: String get() = fileSystem.protocol + "://" + path
  open val presentableUrl: String get() = path
  open val presentableName: String get() = name
  open val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  open val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  open val fileType: FileType get() = FileTypeRegistry.getInstance().getFileTypeByFile(this)
  open val charset: Charset get() = Charsets.UTF_8
  open val modificationStamp: Long get() = timeStamp
  open val isInLocalFileSystem: Boolean get() = false
  open val canonicalPath: String? get() = path

  abstract fun contentsToByteArray(): ByteArray
  open fun getInputStream(): InputStream = contentsToByteArray().inputStream()
  abstract fun getOutputStream(requestor: Any?): OutputStream
  open fun setBinaryContent(content: ByteArray) = getOutputStream(null).use { it.write(content) }
  open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }
  open fun findFileByRelativePath(relativePath: String): VirtualFile? =
    relativePath.split('/').filter { it.isNotEmpty() }.fold(this as VirtualFile?) { f, part -> if (part == "..") f?.parent else f?.findChild(part) }
  open fun toNioPath(): Path = Path.of(path)
  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}
  open fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) { postRunnable?.run() }
  open fun exists(): Boolean = isValid
  open fun delete(requestor: Any?) { Files.deleteIfExists(toNioPath()) }
  open fun createChildData(requestor: Any?, name: String): VirtualFile =
    fileSystem.findFileByPath(Files.createFile(toNioPath().resolve(name)).toString())!!
  open fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    fileSystem.findFileByPath(Files.createDirectories(toNioPath().resolve(name)).toString())!!

  override fun toString(): String = "file://$path"
}

abstract class VirtualFileSystem {
  abstract val protocol: String
  abstract fun findFileByPath(path: String): VirtualFile?
  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
  open fun refresh(asynchronous: Boolean) {}
}
