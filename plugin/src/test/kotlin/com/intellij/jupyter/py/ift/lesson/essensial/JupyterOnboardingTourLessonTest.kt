package com.intellij.jupyter.py.ift.lesson.essensial

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.impl.ProjectImpl
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import training.dsl.TaskContext
import training.learn.LessonManager

/** Job 22: the onboarding lesson plugin.xml registers is found and recorded; its install steps follow the interpreter's packages. */
class JupyterOnboardingTourLessonTest {
  /**
   * Runs "import <module>" with the python.interpreter property, or /usr/bin/python3 by default.
   * Exit code 0 means the module is importable.
   */
  private fun installed(module: String): Boolean =
    ProcessBuilder(System.getProperty("python.interpreter", "/usr/bin/python3"), "-c", "import $module").start().waitFor() == 0

  @Test
  fun `the lesson's steps ask to install only the packages the interpreter lacks`() {
    ApplicationManager.getApplication()
    // The host's data-view plug-in, whose "open in data view" button the lesson waits for, is not in the stand-in host.
    if (ActionManager.getInstance().getAction("OpenDSTableInDataView") == null) {
      ActionManager.getInstance().registerAction("OpenDSTableInDataView", object : AnAction() {
        override fun actionPerformed(e: AnActionEvent) {}
      })
    }
    val lesson = LessonManager.lessons.single { it.id == "jupyter.onboarding" }
    val steps = LessonManager.record(lesson, ProjectImpl(Files.createTempDirectory("lesson")))
    val texts = steps.steps.filterIsInstance<TaskContext>().flatMap { it.texts }
    // An install step appears exactly when the interpreter lacks the package, so the test passes
    // whether or not pandas is installed.
    assertEquals(!installed("pandas"), texts.any { it.startsWith("<strong>pandas</strong> is not installed") })
    assertEquals(!installed("matplotlib"), texts.any { it.startsWith("<strong>matplotlib</strong> is not installed") })
    // The lesson's last text is always the closing message.
    assertEquals("Congratulations, you have finished the lesson.", texts.last())
  }
}
