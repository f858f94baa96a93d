# Stand-in for JupyterLab: the package the managed server's start finds installed and runs as `python -m jupyterlab`; see __main__.py.
