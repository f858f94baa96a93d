// Stand-in for the host's drop of files onto an editor.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import java.io.File

class FileDropEvent(val project: Project, val files: Collection<File>, val editor: Editor?)
