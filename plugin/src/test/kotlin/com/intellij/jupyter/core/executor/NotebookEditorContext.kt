package com.intellij.jupyter.core.executor

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The data context of an action invoked in the notebook [file]'s open [fileEditor], as the host gives it. */
fun notebookEditorContext(project: Project, file: VirtualFile, fileEditor: TextEditor): DataContext =
  SimpleDataContext.builder()
    .add(CommonDataKeys.PROJECT, project)
    .add(CommonDataKeys.VIRTUAL_FILE, file)
    .add(PlatformCoreDataKeys.FILE_EDITOR, fileEditor)
    .add(CommonDataKeys.EDITOR, fileEditor.editor)
    .build()
