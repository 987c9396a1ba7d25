#!/usr/bin/env python3
"""Writes the R class of an AAR library from its R.txt: rtxt2java.py <package> <R.txt> <source dir>.
Only the library's classes.jar goes on the class path, and its code reads its own R class."""
import collections, os, sys

pkg, rtxt, out = sys.argv[1:4]
types = collections.OrderedDict()
for line in open(rtxt):
    p = line.split(None, 3)
    if len(p) < 4:
        continue
    typ, kind, name, val = p
    val = val.strip() if typ == 'int' else 'new int[] ' + val.strip()
    types.setdefault(kind, []).append(f'        public static {typ} {name} = {val};')
d = os.path.join(out, *pkg.split('.'))
os.makedirs(d, exist_ok=True)
with open(os.path.join(d, 'R.java'), 'w') as f:
    f.write(f'package {pkg};\n\npublic final class R {{\n')
    for kind, lines in types.items():
        f.write(f'    public static final class {kind} {{\n' + '\n'.join(lines) + '\n    }\n')
    f.write('}\n')
