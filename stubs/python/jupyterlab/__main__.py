# Stand-in for JupyterLab's server start: `python -m jupyterlab [server options]` runs this machine's Jupyter server
# (jupyter_server's ServerApp) with the options its callers pass (--notebook-dir, --no-browser, --allow-root, --port, ServerApp
# options, ...); it listens on 127.0.0.1 unless an --ip option says otherwise, and prints its URL with the token as the server does,
# on the path "/lab" where its callers look for it (the managed server's process handler takes the server's URL from it).
# The callers pass options only: an argument that is neither an option nor the value after an option written without "=" (such
# as the value the managed server's start puts in the place of an option a later one overrides) is not handed on.
import sys

from jupyter_server.serverapp import ServerApp


def options(args):
    kept = []
    for arg in args:
        if arg.startswith("-") or (kept and kept[-1].startswith("-") and "=" not in kept[-1]):
            kept.append(arg)
    return kept


if __name__ == "__main__":
    ServerApp.launch_instance(argv=options(sys.argv[1:]), ip="127.0.0.1", default_url="/lab")
