/*
 * Adapts untyped UI path models and stored options to one typed implementation. addComponents,
 * save and load cast their general arguments with the implementation's pathModelClass and
 * optionsClass, then delegate to the matching do* method. If the object's type does not match,
 * Class.cast throws ClassCastException. makeJupyterPathModel builds a fresh model reflectively.
 */
package com.intellij.jupyter.core.jupyter.execution.runConfiguration

import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.ui.dsl.builder.Panel

interface JupyterServerRunConfigurationPathForm<Options : AbstractJupyterServerRunConfigurationOptions, PathModel : JupyterServerRunConfigurationPathForm.JupyterPathModel> {

  interface JupyterPathModel {
    fun suggestPathForModule(module: Module)
  }

  val optionsClass: Class<Options>

  val pathModelClass: Class<PathModel>

  /**
   * PathModel needs a no-argument constructor, otherwise getDeclaredConstructor throws
   * NoSuchMethodException.
   */
  fun makeJupyterPathModel(): PathModel =
    pathModelClass.getDeclaredConstructor().newInstance()

  fun addComponents(uiModel: JupyterPathModel, panel: Panel, module: Module?) {
    val model = pathModelClass.cast(uiModel)
    doAddComponents(model, panel, module)
  }

  fun doAddComponents(uiModel: PathModel, panel: Panel, module: Module?)

  fun save(uiModel: JupyterPathModel, storeModel: AbstractJupyterServerRunConfigurationOptions) {
    val model = pathModelClass.cast(uiModel)
    doSave(model, optionsClass.cast(storeModel))
  }

  fun doSave(uiModel: PathModel, storeModel: Options)

  fun load(uiModel: JupyterPathModel, storeModel: AbstractJupyterServerRunConfigurationOptions) {
    val model = pathModelClass.cast(uiModel)
    doLoad(model, optionsClass.cast(storeModel))
  }

  fun doLoad(uiModel: PathModel, storeModel: Options)

  fun fillDefaultDataForModule(storeModel: Options, module: Module)

  companion object {
    // The generic cast is unchecked because of erasure, so a type mismatch shows up only later, at
    // the Class.cast calls in addComponents, save or load.
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun instance(): JupyterServerRunConfigurationPathForm<AbstractJupyterServerRunConfigurationOptions, JupyterPathModel> =
      service<JupyterServerRunConfigurationPathForm<*, *>>() as JupyterServerRunConfigurationPathForm<AbstractJupyterServerRunConfigurationOptions, JupyterPathModel>
  }
}
