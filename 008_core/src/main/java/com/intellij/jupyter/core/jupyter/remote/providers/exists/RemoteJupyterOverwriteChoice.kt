/*
 * Asks the user, through a modal dialog, what to do when a file already exists in a target
 * directory. askUser builds the button labels from each entry's bundle key, shows the dialog and
 * maps the clicked button's index back to an entry by position.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.exists

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle

import org.jetbrains.annotations.NonNls

/**
 * The entry order is the button order, so reordering entries changes which choice each button
 * returns.
 */
enum class RemoteJupyterOverwriteChoice(@param:NonNls private val key: String) {

    OVERWRITE("copy.overwrite.button"),
    SKIP("copy.skip.button"),
    OVERWRITE_ALL("copy.overwrite.for.all.button"),
    SKIP_ALL("copy.skip.for.all.button");

    companion object {
        private fun getOptions(full: Boolean): List<String> {
            // In both lists, button index equals entry ordinal: the short list is OVERWRITE at 0
            // and SKIP at 1.
            return if (full) RemoteJupyterOverwriteChoice.entries.map { getMessage(it) }
            else listOf(getMessage(OVERWRITE), getMessage(SKIP))
        }

        private fun getMessage(choice: RemoteJupyterOverwriteChoice): String {
            return RefactoringBundle.message(choice.key)
        }

        fun askUser(
            project: Project,
            targetDirectory: String,
            fileName: String,
            title: String,
            includeAllCases: Boolean = true
        ): RemoteJupyterOverwriteChoice {
            val message = RefactoringBundle.message("dialog.message.file.already.exists.in.directory", fileName, targetDirectory)
            val selection =
                Messages.showDialog(project, message, title, getOptions(includeAllCases).toTypedArray(), 0, Messages.getQuestionIcon())
            // Any index outside the entries, such as a negative one, falls back to SKIP.
            return RemoteJupyterOverwriteChoice.entries.getOrNull(selection) ?: SKIP
        }
    }
}
