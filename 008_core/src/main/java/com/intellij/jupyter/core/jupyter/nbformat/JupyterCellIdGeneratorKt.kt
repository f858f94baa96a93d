package com.intellij.jupyter.core.jupyter.nbformat
