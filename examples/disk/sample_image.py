# Writes a 32 KB sample disk image for DiskExample: an MBR with a FAT32 partition at block 8
# and a Linux partition at block 48 (which has no FAT boot sector).
import os, struct, sys

img = bytearray(64 * 512)
img[446 + 4], img[446 + 8:446 + 16] = 0x0c, struct.pack('<II', 8, 40)
img[462 + 4], img[462 + 8:462 + 16] = 0x83, struct.pack('<II', 48, 16)
img[510:512] = b'\x55\xaa'
boot = 8 * 512
img[boot + 11:boot + 13], img[boot + 32:boot + 36] = struct.pack('<H', 512), struct.pack('<I', 40)
img[boot + 82:boot + 90], img[boot + 510:boot + 512] = b'FAT32   ', b'\x55\xaa'
os.makedirs(os.path.dirname(sys.argv[1]) or '.', exist_ok=True)
open(sys.argv[1], 'wb').write(img)
