#!/usr/bin/env python3
"""Moves the array type of the aapt-built resource APK from id 0x7f08 to 0x7f01, where the given
R.java has it; aapt itself always keeps 0x7f01 for the (empty) attr type. The two types trade
ids in resources.arsc, and references to arrays in the compiled manifest follow.
Usage: pin-types.py <resources.ap_>"""
import struct, sys, zipfile

FROM, TO = 0x08, 0x01


def swap_id(i):
    return TO if i == FROM else FROM if i == TO else i


def patch_arsc(data):
    data = bytearray(data)
    header_size = struct.unpack_from('<H', data, 2)[0]
    pos = header_size
    while pos < len(data):
        ctype, chead, csize = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0200:  # package
            type_strings = struct.unpack_from('<I', data, pos + 268)[0]
            pool = pos + type_strings
            count = struct.unpack_from('<I', data, pool + 8)[0]
            offsets = pool + struct.unpack_from('<H', data, pool + 2)[0]
            if count < FROM:
                sys.exit('pin-types: only %d types' % count)
            a, b = offsets + 4 * (TO - 1), offsets + 4 * (FROM - 1)
            data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
            sub = pos + chead
            while sub < pos + csize:
                stype, _, ssize = struct.unpack_from('<HHI', data, sub)
                if stype in (0x0201, 0x0202):  # type, type spec
                    data[sub + 8] = swap_id(data[sub + 8])
                sub += ssize
        pos += csize
    return bytes(data)


def patch_refs(data):
    return data.replace(struct.pack('<I', 0x7f000000 | FROM << 16), struct.pack('<I', 0x7f000000 | TO << 16))


def main(path):
    with zipfile.ZipFile(path) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, body in entries:
            if info.filename == 'resources.arsc':
                body = patch_arsc(body)
            elif info.filename == 'AndroidManifest.xml':
                body = patch_refs(body)
            z.writestr(info, body)


if __name__ == '__main__':
    main(sys.argv[1])
