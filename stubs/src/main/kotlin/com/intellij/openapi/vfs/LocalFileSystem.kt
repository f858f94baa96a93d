// Stand-in for the host's local file system: one VirtualFile per path, on java.nio.
package com.intellij.openapi.vfs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

open class LocalFileSystem : VirtualFileSystem() {
  private val files = ConcurrentHashMap<String, LocalVirtualFile>()
  override val protocol: String get() = "file"

  override fun findFileByPath(path: String): VirtualFile? {
    val normalized = Path.of(path).toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.getOrPut(normalized.toString()) { LocalVirtualFile(normalized, this) }
  }

  fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
  fun findFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())
  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())

  private class LocalVirtualFile(private val nio: Path, override val fileSystem: LocalFileSystem) : VirtualFile() {
    override val name: String get() = nio.fileName?.toString() ?: nio.toString()
    override val path: String get() = nio.toString().replace(File.separatorChar, '/')
    override val isDirectory: Boolean get() = Files.isDirectory(nio)
    override val parent: VirtualFile? get() = nio.parent?.let { fileSystem.findFileByPath(it.toString()) }
    override val isValid: Boolean get() = Files.exists(nio)
    override val isWritable: Boolean get() = Files.isWritable(nio)
    override val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(nio).toMillis() else 0
    override val length: Long get() = if (isValid) Files.size(nio) else 0
    override val isInLocalFileSystem: Boolean get() = true
    override val children: Array<VirtualFile>
      get() = if (!isDirectory) emptyArray() else Files.list(nio).use { s -> s.sorted().toList().mapNotNull { fileSystem.findFileByPath(it.toString()) }.toTypedArray() }

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    override fun toNioPath(): Path = nio
    override fun getOutputStream(requestor: Any?): OutputStream = object : ByteArrayOutputStream() {
      override fun close() { Files.write(nio, toByteArray()) }
    }
  }

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}
