/*
 * Binds the executable path of Generic options to one browsable text field through PathModel.
 * Loading copies the stored path into the model and saving writes it back. The field is checked
 * only when the form is applied. Per-module defaults and path suggestions do nothing.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.module.Module
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.util.text.nullize

internal class GenericJupyterServerRunConfigurationPathForm
  : JupyterServerRunConfigurationPathForm<AbstractJupyterServerRunConfigurationOptions.Generic, GenericJupyterServerRunConfigurationPathForm.PathModel> {

  override val optionsClass: Class<AbstractJupyterServerRunConfigurationOptions.Generic> get() {
    return AbstractJupyterServerRunConfigurationOptions.Generic::class.java
  }

  override val pathModelClass: Class<PathModel> get() {
    return PathModel::class.java
  }

  override fun doAddComponents(uiModel: PathModel, panel: Panel, module: Module?) {
    panel.row(JupyterBundle.message("jupyter.server.run.configuration.path.to.executable")) {
      textFieldWithBrowseButton(module?.project)
        .bindText(uiModel::path)
        .align(Align.FILL)
        .validationOnApply {
          // Text made only of whitespace counts as blank and gives an error; returning null
          // accepts the value.
          if (it.text.isBlank()) ValidationInfo(JupyterBundle.message("jupyter.server.run.configuration.path.to.executable.should.not.be.empty"))
          else null
        }
    }
  }

  override fun doLoad(uiModel: PathModel, storeModel: AbstractJupyterServerRunConfigurationOptions.Generic) {
    with(uiModel) {
      // A stored null becomes an empty field, and surrounding spaces are trimmed, so "
      // /usr/bin/jupyter " loads as "/usr/bin/jupyter".
      path = storeModel.jupyterAbsolutePath?.trim() ?: ""
    }
  }

  override fun doSave(uiModel: PathModel, storeModel: AbstractJupyterServerRunConfigurationOptions.Generic) {
    with(uiModel) {
      // An empty field is saved as null rather than as an empty string.
      storeModel.jupyterAbsolutePath = path.nullize()
    }
  }

  override fun fillDefaultDataForModule(storeModel: AbstractJupyterServerRunConfigurationOptions.Generic, module: Module) {}

  internal class PathModel(var path: String = "") : JupyterServerRunConfigurationPathForm.JupyterPathModel {
    override fun suggestPathForModule(module: Module) {}
  }
}
