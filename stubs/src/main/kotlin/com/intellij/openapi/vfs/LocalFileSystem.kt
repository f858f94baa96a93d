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
  override fun getProtocol(): String = "file"

  override fun findFileByPath(path: String): VirtualFile? {
    val normalized = Path.of(path).toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.getOrPut(normalized.toString()) { LocalVirtualFile(normalized, this) }
  }

  fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
  fun findFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())
  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByPath(path.toString())

  private class LocalVirtualFile(private val nio: Path, private val fs: LocalFileSystem) : com.intellij.openapi.vfs.newvfs.impl.VirtualFileImpl() {
    override fun getFileSystem(): LocalFileSystem = fs
    override fun getName(): String = nio.fileName?.toString() ?: nio.toString()
    override fun getPath(): String = nio.toString().replace(File.separatorChar, '/')
    override fun isDirectory(): Boolean = Files.isDirectory(nio)
    override fun getParent(): VirtualFile? = nio.parent?.let { fs.findFileByPath(it.toString()) }
    override fun isValid(): Boolean = Files.exists(nio)
    override fun isWritable(): Boolean = Files.isWritable(nio)
    override fun getTimeStamp(): Long = if (isValid) Files.getLastModifiedTime(nio).toMillis() else 0
    override fun getLength(): Long = if (isValid) Files.size(nio) else 0
    override fun isInLocalFileSystem(): Boolean = true
    override fun getChildren(): Array<VirtualFile> =
      if (!isDirectory) emptyArray() else Files.list(nio).use { s -> s.sorted().toList().mapNotNull { fs.findFileByPath(it.toString()) }.toTypedArray() }

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    override fun toNioPath(): Path = nio
    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream = object : ByteArrayOutputStream() {
      override fun close() { Files.write(nio, toByteArray()) }
    }
  }

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}
