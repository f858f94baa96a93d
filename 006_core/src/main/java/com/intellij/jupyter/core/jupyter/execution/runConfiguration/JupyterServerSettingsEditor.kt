/*
 * The settings editor hands all of its work to MainFragmentUI. That class owns one panel, a path
 * model from the product's path form and a plain arguments string bound to a text field. Reset
 * copies the options into the model and the string, then pushes them into the controls. Apply goes
 * the other way and reads the controls first.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

/**
 * Edits a Jupyter server run configuration: the path to Jupyter, through the path form the product
 * registers, and the server's command line arguments.
 */
internal class JupyterServerSettingsEditor(configuration: JupyterServerRunConfiguration) : SettingsEditor<JupyterServerRunConfiguration>() {
  private val ui = MainFragmentUI(this, configuration.configurationModule.module)

  override fun resetEditorFrom(s: JupyterServerRunConfiguration) = ui.resetFrom(s.jupyterOptions)

  override fun applyEditorTo(s: JupyterServerRunConfiguration) = ui.applyTo(s.jupyterOptions)

  override fun createEditor(): JComponent = ui.panel

  class MainFragmentUI(@Suppress("UNUSED_PARAMETER") parentDisposable: Disposable, module: Module?) {
    private val pathForm = JupyterServerRunConfigurationPathForm.instance()
    private val pathModel = pathForm.makeJupyterPathModel()
    private var arguments: String = ""

    val panel: DialogPanel = panel {
      pathForm.addComponents(pathModel, this, module)
      row(JupyterBundle.message("jupyter.server.run.configuration.arguments")) {
        // Because the field is bound to the arguments property, the text moves only on a panel
        // reset or apply, not on each keystroke.
        textField().bindText(::arguments).align(Align.FILL)
      }
    }

    fun resetFrom(options: AbstractJupyterServerRunConfigurationOptions) {
      pathForm.load(pathModel, options)
      // A null argument string in the options shows as an empty field.
      arguments = options.commandLineArguments ?: ""
      // This must come after both values are set, because reset copies the bound property into the
      // text field.
      panel.reset()
    }

    fun applyTo(options: AbstractJupyterServerRunConfigurationOptions) {
      // This must run first. It copies the text field into arguments, which the lines below save;
      // without it the previous value would be written back.
      panel.apply()
      pathForm.save(pathModel, options)
      options.commandLineArguments = arguments
    }
  }
}
