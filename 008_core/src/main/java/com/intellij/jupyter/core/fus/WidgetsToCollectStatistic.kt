/*
 * Sorts widget names into a fixed set of statistics categories, ignoring case, with any unlisted
 * name becoming OTHER.
 */
package com.intellij.jupyter.core.fus

enum class WidgetsToCollectStatistic(val id: String) {
  BQOLOT("bqplot"),
  THREEJS("jupyter-threejs"),
  PLOTLY("jupyterlab-plotly"),
  CATBOOST("catboost-widget"),
  YGRAPHS("yfiles-jupyter-graphs"),
  IPYVOLUME("ipyvolume"),
  LEAFLET("jupyter-leaflet"),
  MATPLOTLIB("jupyter-matplotlib"),
  VUE("jupyter-vue"),
  VUETIFY("jupyter-vuetify"),
  DATAWIDGETS("jupyter-datawidgets"),
  OTHER("");

  companion object {
    /**
     * OTHER's empty id is also a key, so parse("") returns OTHER straight from the map.
     */
    private val mapValues: Map<String, WidgetsToCollectStatistic> = entries.associateBy { it.id.lowercase() }
    fun parse(widget: String) = mapValues[widget.lowercase()] ?: OTHER
  }
}
