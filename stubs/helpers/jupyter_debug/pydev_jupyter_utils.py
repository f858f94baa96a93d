# Stand-in for the host's Jupyter helper utilities. Here the pydev package is Debian's pydevd (python3-pydevd), already on
# the kernel's path, so no other copy is removed. The variables view sets pydev's values-loading policy, which Debian's
# pydevd does not name: the names are added to it, and values keep loading at once as it loads them.
def remove_imported_pydev_package():
    from _pydevd_bundle import pydevd_constants, pydevd_xml
    if not hasattr(pydevd_constants, 'ValuesPolicy'):
        class ValuesPolicy:
            SYNC, ASYNC, ON_DEMAND = 0, 1, 2
        pydevd_constants.ValuesPolicy = ValuesPolicy
        pydevd_xml.LOAD_VALUES_POLICY = ValuesPolicy.SYNC
