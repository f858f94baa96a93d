// Stand-in for the host's file type registry: the file types plugin.xml declares, by extension.
package com.intellij.openapi.fileTypes

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.openapi.vfs.VirtualFile

open class FileTypeRegistry {
  private val byExtension: Map<String, FileType> by lazy {
    PluginRegistry.declarations("com.intellij.fileType").flatMap { decl ->
      val cls = Class.forName(decl.attributes.getValue("implementationClass"), true, PluginRegistry::class.java.classLoader)
      val field = decl.attributes["fieldName"] ?: "INSTANCE"
      val type = cls.getDeclaredField(field).apply { isAccessible = true }.get(null) as FileType
      decl.attributes["extensions"].orEmpty().split(';').filter { it.isNotEmpty() }.map { it to type }
    }.toMap()
  }

  open fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: UnknownFileType.INSTANCE
  /**
   * Matches by the last extension only, so file names and patterns that the host also matches give
   * the unknown type.
   */
  open fun getFileTypeByFileName(fileName: String): FileType = getFileTypeByExtension(fileName.substringAfterLast('.', ""))
  open fun getFileTypeByFileName(fileName: CharSequence): FileType = getFileTypeByFileName(fileName.toString())
  open fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name)
  open fun isFileOfType(file: VirtualFile, type: FileType): Boolean = getFileTypeByFile(file) == type
  /**
   * Finds only types that list an extension.
   */
  open fun findFileTypeByName(name: String): FileType? = byExtension.values.firstOrNull { it.name == name }

  companion object {
    private val instance = FileTypeRegistry()
    @JvmStatic fun getInstance(): FileTypeRegistry = instance
  }
}

class UnknownFileType private constructor() : FileType {
  override val name = "UNKNOWN"
  override val description = "Unknown"
  override val defaultExtension = ""
  override val icon: javax.swing.Icon? = null
  override val isBinary = true

  companion object {
    @JvmField val INSTANCE = UnknownFileType()
  }
}
