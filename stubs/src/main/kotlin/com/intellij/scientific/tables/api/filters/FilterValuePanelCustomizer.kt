// Stand-in for the host tables plug-in's extension giving the filter dialog the language and completion of its expressions.
package com.intellij.scientific.tables.api.filters

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.util.TextFieldCompletionProvider

interface FilterValuePanelCustomizer {
  fun getFileType(): LanguageFileType

  fun getCompletionProvider(project: Project): TextFieldCompletionProvider?
}
