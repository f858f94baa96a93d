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


# The table and image commands of the data view: the value of an expression in the kernel's namespace, described as pydev's
# XML (evaluate), as a table (table_command: DF_INFO its kind and column types, SLICE its rows start..end as a data resource),
# or drawn as a PNG by Pillow and sent in base64 chunks (image_*). Arguments come joined by SEPARATOR.
SEPARATOR = '__pydev_val__'
CHUNK_SIZE = 8 * 1024
_images = {}


def _value(expression):
    return eval(expression, get_ipython().user_ns)


def evaluate(expression, do_trunc=True):
    sys.stdout.write('<xml>' + pydevd_xml.var_to_xml(_value(expression), expression, trim_if_too_big=do_trunc) + '</xml>')


def _table(value):
    """The value's kind, column names and types, and rows: a pandas frame, a 1- or 2-D numpy array, or rows of a data resource."""
    if hasattr(value, 'to_json') and hasattr(value, 'dtypes'):
        import json
        resource = json.loads(value.to_json(orient='table'))
        return 'PANDAS_DATAFRAME', [f['name'] for f in resource['schema']['fields']], \
            ['int64' if f['name'] == 'index' else str(value.dtypes.get(f['name'], 'object')) for f in resource['schema']['fields']], \
            [[row[f['name']] for f in resource['schema']['fields']] for row in resource['data']]
    if type(value).__name__ == 'ndarray':
        rows = value.reshape(-1, 1) if value.ndim == 1 else value
        return 'NUMPY_ARRAY', ['index'] + [str(j) for j in range(rows.shape[1])], ['int64'] + [value.dtype.name] * rows.shape[1], \
            [[i] + [v.item() for v in row] for i, row in enumerate(rows)]
    raise TypeError('not a table: ' + type(value).__name__)


def table_command(arguments):
    import json
    expression, command, start, end, _format = arguments.split(SEPARATOR)
    kind, names, types, rows = _table(_value(expression))
    if command == 'DF_INFO':
        sys.stdout.write(json.dumps({'type': kind, 'columns': names, 'columnTypes': types, 'rows': len(rows)}))
    elif command == 'SLICE':
        rows = rows[int(start or 0):int(end) if end else None]
        sys.stdout.write(json.dumps({'schema': {'fields': [{'name': name} for name in names]},
                                     'data': [dict(zip(names, row)) for row in rows]}, default=str))
    else:
        sys.stdout.write('Error: the table command %s is not supported' % command)


def _image(value):
    try:
        from PIL import Image
    except ImportError:
        raise ImportError('Pillow is not installed: install Pillow to view the value as an image')
    if isinstance(value, Image.Image):
        return value
    import numpy
    array = numpy.asarray(value)
    if array.dtype == bool:
        array = array * 255
    elif array.dtype != numpy.uint8:
        low, high = float(array.min()), float(array.max())
        array = (array - low) * (255.0 / (high - low) if high > low else 0)
    array = array.astype(numpy.uint8)
    return Image.fromarray(array[:, :, 0] if array.ndim == 3 and array.shape[2] == 1 else array)


def image_start_load_table_command(arguments):
    import base64, io, uuid
    expression = arguments.split(SEPARATOR)[0]
    try:
        value = _value(expression)
        png = io.BytesIO()
        _image(value).save(png, format='PNG')
    except Exception as e:
        sys.stdout.write('Error: %s' % e)
        return
    image_id = uuid.uuid4().hex
    _images[image_id] = base64.b64encode(png.getvalue()).decode('ascii')
    sys.stdout.write('%s;%d;%s' % (image_id, len(_images[image_id]), getattr(value, 'dtype', type(value).__name__)))


def image_load_chunk_table_command(arguments):
    _expression, _command, offset, image_id = arguments.split(SEPARATOR)
    data, offset = _images[image_id], int(offset)
    next_offset = offset + CHUNK_SIZE if offset + CHUNK_SIZE < len(data) else -1
    if next_offset == -1:
        del _images[image_id]
    sys.stdout.write('%s;%d' % (data[offset:offset + CHUNK_SIZE], next_offset))
