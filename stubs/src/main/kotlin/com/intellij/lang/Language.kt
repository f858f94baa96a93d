// Stand-in for the host's language registry: each language registers itself under its id when created.
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType
import java.util.concurrent.ConcurrentHashMap

open class Language protected constructor(val baseLanguage: Language?, val id: String, vararg val mimeTypes: String) {
  protected constructor(id: String, vararg mimeTypes: String) : this(null, id, *mimeTypes)

  init {
    // A second language with an existing id is silently left unregistered; the host reports it as
    // an error.
    registered.putIfAbsent(id, this)
  }

  open val displayName: String get() = id
  /** The file type plugin.xml declares for this language, found by its extensions; a dialect without one has its base language's. */
  open val associatedFileType: LanguageFileType?
    get() = com.intellij.ide.plugins.PluginRegistry.declarations("com.intellij.fileType").asSequence()
      .flatMap { it.attributes["extensions"].orEmpty().split(';').filter(String::isNotEmpty) }
      .mapNotNull { com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByExtension(it) as? LanguageFileType }
      .firstOrNull { it.language == this } ?: baseLanguage?.associatedFileType
  /**
   * True here; the host's default is false.
   */
  open val isCaseSensitive: Boolean get() = true
  val baseLanguageOrNull: Language? get() = baseLanguage

  fun isKindOf(another: Language): Boolean {
    var l: Language? = this
    while (l != null) {
      if (l == another) return true
      l = l.baseLanguage
    }
    return false
  }

  fun isKindOf(anotherLanguageId: String): Boolean = findLanguageByID(anotherLanguageId)?.let { isKindOf(it) } ?: false

  override fun toString(): String = "Language: $id"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    @JvmField val ANY: Language = object : Language("") {}

    @JvmStatic fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
    @JvmStatic fun getRegisteredLanguages(): Collection<Language> = registered.values
    @JvmStatic fun <T : Language> findInstance(cls: Class<T>): T = registered.values.filterIsInstance(cls).first()
  }
}
