/*
 * Helpers for dropping a table data file into a notebook editor: they build the path string for
 * the file, guess a CSV delimiter from its first characters, and pick a dataframe variable name.
 * createFilePath gives a path relative to the notebook's folder when both files share a module
 * base path, and an escaped absolute path otherwise. guessCsvSeparator reads at most 1024
 * characters once and counts five delimiters. createDataframeName falls back to the suggester's
 * default name when its suggestion is rejected.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.core.impl.project.basePath
import com.intellij.jupyter.core.core.impl.project.modules
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

internal fun createFilePath(file: File, editor: Editor): String {
    // Takes the first module base path that holds both the dropped file and the editor's file;
    // when the editor has no project, this is null.
    val basePathOfFileModule = editor.project?.modules
        ?.mapNotNull { it.basePath }
        ?.find { file.startsWith(it)  && editor.virtualFile.canonicalPath?.startsWith(it) == true }

    return if (basePathOfFileModule != null) {
        // The path is relative to the editor file's folder, so /p/nb/a.ipynb and /p/data/x.csv
        // give ../data/x.csv.
        val relativePath = FileUtil.getRelativePath(File(editor.virtualFile.path).parentFile, File(file.absolutePath))
        if (relativePath != null) {
            FileUtil.toSystemIndependentName(relativePath)
        }
        else StringUtil.escapeBackSlashes(file.absolutePath)
    }
    else StringUtil.escapeBackSlashes(file.absolutePath)
}

// Picks the delimiter that occurs most often in the beginning of the file
internal fun guessCsvSeparator(file: File): Char? {
    val readLimit = 1024
    val minCharsToGuess = 1
    val delimiters = listOf(';', ',', ':', '|', '\t')

    val indices = CharArray(readLimit)
    // A single read may return fewer than 1024 characters, and it returns -1 for an empty file.
    val bytesRead = try {
        InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader ->
            reader.read(indices, 0, readLimit)
        }
    }
    catch (ex: IOException) {
        return null
    }

    // Also catches -1 from an empty file, since -1 is below 1.
    if (bytesRead < minCharsToGuess) return null

    // Only delimiter keys exist, so computeIfPresent skips every other character.
    val delimitersCount = delimiters.associateWithTo(mutableMapOf()) { 0 }

    for (i in 0 until bytesRead) {
        delimitersCount.computeIfPresent(indices[i]) { _, oldValue -> oldValue + 1 }
    }

    // mutableMapOf keeps insertion order and maxByOrNull keeps the first maximum, so ';' beats ','
    // on a tie; "a,b;c,d" gives ',' with 2 against 1.
    val maxEntry = delimitersCount.maxByOrNull { it.value } ?: return null

    // A file with none of the five delimiters yields null rather than an arbitrary key.
    if (maxEntry.value == 0) {
        return null
    }

    return maxEntry.key
}

internal fun createDataframeName(
    project: Project?,
    dataFile: File,
    variableNameSuggester: DataframeVariableNameSuggester
): String {
    val name = variableNameSuggester.suggestVariableName(dataFile.nameWithoutExtension)
    // The suggested name is used only if the suggester accepts it for this project.
    return when {
        variableNameSuggester.isValidIdentifier(name, project) -> name
        else -> variableNameSuggester.defaultVariableName
    }
}
