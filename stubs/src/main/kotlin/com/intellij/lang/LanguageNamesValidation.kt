// Stand-in for the host's names validators per language; languages without one get a plain identifier check.
package com.intellij.lang

import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project

object LanguageNamesValidation : LanguageExtension<NamesValidator>("com.intellij.lang.namesValidator") {
  private val plain = object : NamesValidator {
    override fun isKeyword(name: String, project: Project?) = false
    override fun isIdentifier(name: String, project: Project?) =
      name.isNotEmpty() && Character.isJavaIdentifierStart(name[0]) && name.all(Character::isJavaIdentifierPart)
  }

  override fun forLanguage(language: Language): NamesValidator = super.forLanguage(language) ?: plain
}
