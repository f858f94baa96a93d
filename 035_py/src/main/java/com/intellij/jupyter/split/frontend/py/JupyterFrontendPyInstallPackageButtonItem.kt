/*
 * A zero-length filter match in notebook error output that is drawn as an inline "install package"
 * button. As an InlayProvider it builds the button's renderer: a download icon with small label
 * text on a rounded background, which shows a hand cursor on hover. A click converts the mouse
 * position to editor coordinates. A background task then asks the remote filters API to install
 * the package for this project and notebook editor, and to show a balloon at that point.
 */
package com.intellij.jupyter.split.frontend.py

import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.InlayProvider
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.project.Project
import com.intellij.jupyter.split.common.editor.RemoteJupyterFiltersProviderApi
import com.intellij.jupyter.split.common.editor.SerializablePoint
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.remoteApiDescriptor
import java.awt.Cursor
import javax.swing.SwingUtilities

/**
 * The match starts and ends at the same offset and carries no hyperlink info, so the inlay is its
 * only visible part.
 */
class JupyterFrontendPyInstallPackageButtonItem(private val project: Project,
                                                private val notebookEditor: Editor,
                                                offset: Int,
                                                private val packageName: String) : Filter.ResultItem(
  offset, offset,
  null), InlayProvider {
  override fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer {
    val factory = PresentationFactory(editor)
    // The click handler does nothing when there is no event or the event has no source component.
    val editorPresentation = factory.referenceOnHover(
      factory.roundWithBackgroundAndSmallInset(
        factory.seq(
          factory.icon(AllIcons.Actions.Download),
          factory.inset(factory.smallText(JupyterFrontendPyBundle.message("filter.install.package")),
                        top = 2
          )
        )
      )) { event, _ ->
      if (event != null) {
        val component = event.component
        if (component != null) {
          // The click point is converted from the clicked component's coordinates to the editor
          // component's coordinates. This gives the remote side an editor-relative position for
          // the balloon.
          val point = SwingUtilities.convertPoint(component, event.point, editor.component)
          // The remote call runs off the event thread, so the click returns at once.
          launchBackground {
            val api = RemoteApiProviderService.resolve(remoteApiDescriptor<RemoteJupyterFiltersProviderApi>())
            // The request names the notebook editor given at construction. The editor passed to
            // createInlayRenderer is used only for drawing and for coordinates.
            api.launchInstallPackageWithBalloonBackground(project.projectId(), notebookEditor.editorId(), packageName,
                                                          SerializablePoint(point))
          }
        }
      }
    }
    return PresentationRenderer(factory.withCursorOnHover(editorPresentation, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)))
  }
}
