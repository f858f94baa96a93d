// Stand-in for the host Python plug-in's error to show in a project.
package com.jetbrains.python.errorProcessing

import com.intellij.openapi.project.Project

data class PyErrorDetail(val error: PyError, val project: Project?)
