# Stand-in for the host's Jupyter variables helper: prints the variables of the kernel's namespace as pydev's XML
# (<xml><var .../>...</xml>), written by Debian's pydevd (python3-pydevd).
import sys

from IPython import get_ipython
from _pydevd_bundle import pydevd_xml
from pydev_jupyter_utils import remove_imported_pydev_package

# the order of the frame's variable groups
DEFAULT, SPECIAL, RETURN = 0, 1, 2


def get_frame(group_type=DEFAULT):
    shell = get_ipython()
    hidden = shell.user_ns_hidden
    helpers = (sys.modules[__name__], remove_imported_pydev_package)  # what the helper commands bind in the namespace
    user = {name: value for name, value in shell.user_ns.items()
            if name not in hidden and not name.startswith('_') and not any(value is helper for helper in helpers)}
    if group_type == DEFAULT:
        variables = user
    elif group_type == SPECIAL:
        variables = {name: value for name, value in shell.user_ns.items() if name not in user and name.startswith('__')}
    else:
        variables = {}  # a kernel's namespace has no return values
    sys.stdout.write('<xml>' + pydevd_xml.frame_vars_to_xml(variables) + '</xml>')
