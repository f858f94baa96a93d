/*
 * Handles moves of files or directories that all lie outside the project by copying them into the
 * target directory instead, except on Linux. canMove decides whether this handler applies, and
 * doMove resolves the destination and hands off to CopyHandler.
 */
package com.intellij.jupyter.core

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDirectoryContainer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.refactoring.copy.CopyHandler
import com.intellij.refactoring.move.MoveCallback
import com.intellij.refactoring.move.MoveHandlerDelegate

class MoveViaCopyFilesOrDirectoriesHandler : MoveHandlerDelegate() {

  override fun canMove(elements: Array<out PsiElement>, targetContainer: PsiElement?, reference: PsiReference?): Boolean {
    if (targetContainer == null || elements.isEmpty())
      return false

    if (SystemInfo.isLinux)
      return false

    // Only elements that are all outside the project are moved via copying
    val psiManager = targetContainer.manager
    // A single element inside the project is enough to decline the whole move.
    val firstElementInProject = elements.firstOrNull { psiManager.isInProject(it) }
    if (firstElementInProject != null)
      return false

    return true
  }

  override fun doMove(project: Project?, elements: Array<out PsiElement>?, targetElement: PsiElement?, callback: MoveCallback?) {
    if (targetElement == null || elements == null)
      return

    // A directory container yields its first directory, a directory is used as is, and any other
    // element yields its file's directory; each of these can be null.
    val targetDir = when {
      targetElement is PsiDirectoryContainer -> targetElement.directories.firstOrNull()
      targetElement is PsiDirectory -> targetElement
      else -> targetElement.containingFile?.containingDirectory
    }
    CopyHandler.doCopy(elements, targetDir)
  }

}
