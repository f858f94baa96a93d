// Stand-in for the host's per-language check of identifiers and keywords.
package com.intellij.lang.refactoring

import com.intellij.openapi.project.Project

interface NamesValidator {
  fun isKeyword(name: String, project: Project?): Boolean
  fun isIdentifier(name: String, project: Project?): Boolean
}
