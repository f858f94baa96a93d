// Stand-in for the host's running lesson task: the project and editor the lesson works in.
package training.dsl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

open class TaskRuntimeContext(val project: Project, val editor: Editor)
