/*
 * Turns a notebook's kernelspec and language_info metadata into JupyterLanguageData, then resolves
 * that data to a language ID and a registered Language. Each field read becomes null when blank,
 * so getLanguageID moves on to the next source, and the first non-null ID wins.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.jupyter.lang.JupyterDialectProvider
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.util.text.Strings

fun getLanguageData(notebook: JupyterNotebook): JupyterLanguageData {
    val kernel = notebook.kernelSpec
    val info = notebook.metadata.getObject("language_info")

    // Kernel language (kernelspec.language) overrides code cell language (language_info.name)
    val kernelLanguage = kernel?.language?.takeIf { it.isNotBlank() }
        ?: info?.getString("name")?.takeIf { it.isNotBlank() }

    // Leading dots are stripped from the file extension
    val rawExtension = info?.getString("file_extension")?.trimStart('.')?.takeIf { it.isNotBlank() }

    // MIME type is the last resort when resolving the language ID
    val mimeType = info?.getString("mimetype")?.takeIf { it.isNotBlank() }

    // The kernel name (kernelspec.name) is considered after the name and the extension
    val kernelName = kernel?.name?.takeIf { it.isNotBlank() }

    return JupyterLanguageData(kernelLanguage, rawExtension, mimeType, kernelName)
}

/**
 * Each step runs only when the earlier ones gave null. A name that is present ends the chain even
 * if no registered language has that ID, and getLanguage then returns null.
 */
fun getLanguageID(languageData: JupyterLanguageData): String? {
    return tryGetLanguageIdFromName(languageData.name)
        ?: tryGetLanguageIdFromExtension(languageData.extension)
        ?: tryGetLanguageIdFromKernel(languageData.kernelName)
        ?: tryGetLanguageIdFromMimeType(languageData.mimeType)
}

/**
 * The name is only capitalized and is not checked against registered languages; for example,
 * "python" gives "Python".
 */
private fun tryGetLanguageIdFromName(name: String?): String? = name?.let { Strings.capitalize(it) }

/**
 * An extension whose file type is not a LanguageFileType gives null.
 */
private fun tryGetLanguageIdFromExtension(extension: String?): String? {
    return extension?.let {
        FileTypeRegistry.getInstance().getFileTypeByExtension(it) as? LanguageFileType
    }?.language?.id
}

private fun tryGetLanguageIdFromKernel(kernelName: String?): String? {
    // Language.ANY from the provider counts as no match.
    return kernelName?.let { name ->
        JupyterDialectProvider.provideDialectByKernelName(name).takeIf { it != Language.ANY }
    }?.id
}

private fun tryGetLanguageIdFromMimeType(mimeType: String?): String? {
    return mimeType?.let {
        JupyterDialectProvider.provideLanguageFromMimeType(it)
    }?.id
}

fun getLanguage(languageData: JupyterLanguageData): Language? =
    getLanguageID(languageData)?.let { idStr ->
        Language.getRegisteredLanguages().firstOrNull {
            // Matching ignores case, so the capitalization from tryGetLanguageIdFromName does not
            // affect this lookup.
            it.id.equals(idStr, ignoreCase = true)
        }
    }
