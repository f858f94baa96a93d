/*
 * Declares an extension point through which plugins map editor languages, kernel names,
 * kernel-spec languages and MIME types to Jupyter dialect languages. Each helper in the companion
 * asks the registered providers in list order and takes the first non-null answer. When no
 * provider answers, each helper falls back in its own way.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterDialectProvider {
  /**
   * Mapping from language to Jupyter dialect
   */
  fun getJupyterDialect(language: Language): Language?

  /**
   * Mapping from kernel name to Jupyter dialect
   */
  fun getJupyterDialectByKernelName(kernelName: String): Language?

  /**
   * Mapping from kernel spec language to Jupyter dialect
   */
  fun getJupyterDialectByKernelSpecLanguage(language: String): Language?
  fun getLanguageFromMimeType(mimeType: String): Language?

  /**
   * Returns default dialect for Jupyter notebook
   */
  fun getDefaultDialect(): Language? = null

  companion object {
    val EP_NAME: ExtensionPointName<JupyterDialectProvider> = ExtensionPointName.create("com.intellij.jupyter.core.lang.jupyterDialectProvider")

    fun provideDialect(language: Language): Language {
      // If no provider answers, the input language itself is returned.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getJupyterDialect(language) } ?: language
    }

    fun provideDialectByKernelName(kernelName: String): Language {
      // The fallback chain is: provider answer, then the language whose ID equals the kernel name,
      // then Language.ANY.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getJupyterDialectByKernelName(kernelName) }
             ?: Language.findLanguageByID(kernelName)
             ?: Language.ANY
    }

    fun provideDialectByKernelSpecLanguage(language: String): Language? {
      // This helper and the MIME-type helper have no fallback and return null when no provider
      // answers.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getJupyterDialectByKernelSpecLanguage(language) }
    }

    fun provideLanguageFromMimeType(mimeType: String): Language? {
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getLanguageFromMimeType(mimeType) }
    }

    fun getDefaultDialect(): Language {
      // Language.ANY is returned when no provider supplies a default.
      return EP_NAME.extensionList.firstNotNullOfOrNull { it.getDefaultDialect() } ?: Language.ANY
    }
  }
}
