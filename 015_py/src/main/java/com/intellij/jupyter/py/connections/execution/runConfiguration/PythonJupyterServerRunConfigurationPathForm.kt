/*
 * Builds the settings section that chooses how a Jupyter server is started: through a Python SDK
 * picked in a combo box, or through an absolute path to an executable. Both radio buttons read and
 * write the single uiModel.useSdk flag, which also enables only the matching field and limits
 * validation to it. doLoad copies the stored options into a PythonJupyterPathModel, and doSave
 * writes the edited values back. fillDefaultDataForModule and suggestPathForModule fill in the
 * module's Python SDK as the default.
 */
package com.intellij.jupyter.py.connections.execution.runConfiguration

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.execution.runConfiguration.JupyterServerRunConfigurationPathForm
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.plus
import com.intellij.util.text.nullize
import com.jetbrains.python.run.configuration.PySdkComboBox
import com.jetbrains.python.sdk.PySdkListCellRenderer
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.sdk.sdkSeemsValid

class PythonJupyterServerRunConfigurationPathForm : JupyterServerRunConfigurationPathForm<PythonJupyterServerRunConfigurationOptions, PythonJupyterServerRunConfigurationPathForm.PythonJupyterPathModel> {
  override val optionsClass = PythonJupyterServerRunConfigurationOptions::class.java

  override val pathModelClass = PythonJupyterPathModel::class.java

  override fun doAddComponents(uiModel: PythonJupyterPathModel, panel: Panel, module: Module?) {
    panel.buttonsGroup {
      row {
        radioButton(JupyterBundle.message("jupyter.server.run.configuration.radio.python.sdk"))
          .bindSelected(uiModel.useSdk::get, uiModel.useSdk::set)
          .align(AlignY.TOP)

        // The combo box is scoped to the given module, and its renderer is given the "suggest SDK
        // on run" message.
        cell(PySdkComboBox(true) { null }.apply {
          initList()
          setModule(module)
          renderer = PySdkListCellRenderer(JupyterBundle.message("jupyter.server.run.configuration.python.suggest.sdk.on.run"))
        })
          .bindItem(uiModel::sdk)
          .enabledIf(uiModel.useSdk)
          .align(AlignX.FILL + AlignY.TOP)
          .validationOnApply {
            // This only fails when SDK mode is on and the chosen SDK reports sdkSeemsValid false;
            // a null SDK gives null == false, which is false, so it passes.
            if (uiModel.useSdk.get() && uiModel.sdk?.sdkSeemsValid == false) {
              return@validationOnApply ValidationInfo(JupyterBundle.message("jupyter.server.run.configuration.invalid.sdk"))
            }

            null
          }
      }

      row {
        radioButton(JupyterBundle.message("jupyter.server.run.configuration.path.to.executable"))
          .bindSelected({ !uiModel.useSdk.get() }, { uiModel.useSdk.set(!it) })

        textFieldWithBrowseButton(module?.project)
          .bindText(uiModel::absolutePath)
          .enabledIf(uiModel.useSdk.not())
          .align(Align.FILL)
          .validationOnApply {
            // A blank path such as "  " is rejected only in executable mode and is ignored while
            // the SDK is in use.
            if (!uiModel.useSdk.get() && it.text.isBlank()) {
              return@validationOnApply ValidationInfo(JupyterBundle.message("jupyter.server.run.configuration.path.to.executable.should.not.be.empty"))
            }

            null
          }
      }
    }
  }

  override fun doLoad(uiModel: PythonJupyterPathModel, storeModel: PythonJupyterServerRunConfigurationOptions) {
    // A missing stored path becomes "" so the text field never receives null; doSave's nullize
    // reverses this.
    uiModel.absolutePath = storeModel.jupyterAbsolutePath ?: ""
    // An SDK name that is not registered still gets an SDK object carrying that name
    uiModel.sdk = storeModel.sdkName?.let {
      val table = ProjectJdkTable.getInstance()
      table.findJdk(it, PythonSdkType.getInstance().name) ?: table.createSdk(it, PythonSdkType.getInstance())
    }

    // Setting the observable flag also updates which field enabledIf leaves active.
    uiModel.useSdk.set(storeModel.useSdk)
  }

  override fun doSave(uiModel: PythonJupyterPathModel, storeModel: PythonJupyterServerRunConfigurationOptions) {
    // nullize turns an empty path into null, so an empty field is stored as no path.
    storeModel.jupyterAbsolutePath = uiModel.absolutePath.nullize()
    // A null SDK stores a null name, and doLoad turns that back into a null SDK.
    storeModel.sdkName = uiModel.sdk?.name
    storeModel.useSdk = uiModel.useSdk.get()
  }

  override fun fillDefaultDataForModule(storeModel: PythonJupyterServerRunConfigurationOptions, module: Module) {
    // A module without a Python SDK gets an empty name, not null, so doLoad still takes its lookup
    // branch.
    storeModel.sdkName = module.pythonSdk?.name ?: ""
  }

  /**
   * Holds the editable values between doLoad and doSave.
   */
  class PythonJupyterPathModel : JupyterServerRunConfigurationPathForm.JupyterPathModel {
    var absolutePath: String = ""
    var sdk: Sdk? = null
    /**
     * The flag is observable so that both enabledIf bindings react whenever it changes.
     */
    var useSdk: AtomicBooleanProperty = AtomicBooleanProperty(true)

    /**
     * Switches to SDK mode and takes the module's Python SDK, which may be null.
     */
    override fun suggestPathForModule(module: Module) {
      useSdk.set(true)
      sdk = module.pythonSdk
    }
  }
}
