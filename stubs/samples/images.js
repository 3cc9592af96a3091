// Builds the stand-ins for the web catalog's tapes and disks from the assembled sample BINs:
//   node images.js <folder with the BINs> <output folder>
// tape.cas, hello.cas, tone.cas : those BINs as tapes for CLOADM (stubs/roms/basic.asm)
// donut.dsk : the default disk (served gzipped as donut.cdsk), samples.dsk : a second disk
'use strict';
const fs = require('fs');
const path = require('path');
const [binDir, outDir] = process.argv.slice(2);

// A BIN file of one block: 0, length, load address, data, then $FF, 0, 0, exec address.
function readBin(name) {
  const b = fs.readFileSync(path.join(binDir, name));
  const length = b.readUInt16BE(1);
  const end = 5 + length;
  if (b[0] !== 0 || b[end] !== 0xFF || b.length !== end + 5) throw new Error(name + ': not a one-block BIN');
  return { file: b, load: b.readUInt16BE(3), data: b.subarray(5, end), exec: b.readUInt16BE(end + 3) };
}

// Tape: bytes go out least significant bit first. A leader of $55s, then blocks of
// $3C (sync), type, length, data, checksum (type + length + data, mod 256) and a $55.
function tape(name8, bin) {
  const out = [];
  const leader = () => { for (let i = 0; i < 128; i++) out.push(0x55); };
  const block = (type, data) => {
    let sum = type + data.length;
    for (const d of data) sum += d;
    out.push(0x55, 0x3C, type, data.length, ...data, sum & 0xFF, 0x55);
  };
  // Name block: 8-character name, file type 2 (machine language), ASCII flag 0, gap flag 0,
  // exec address, load address.
  const header = Buffer.alloc(15);
  header.write(name8.padEnd(8), 0, 'latin1');
  header[8] = 2;
  header.writeUInt16BE(bin.exec, 11);
  header.writeUInt16BE(bin.load, 13);
  leader();
  block(0, header);
  leader();                                     // the motor stops and restarts after the name
  for (let i = 0; i < bin.data.length; i += 255) block(1, bin.data.subarray(i, i + 255));
  block(0xFF, []);
  return Buffer.from(out);
}

// Disk: 35 tracks of 18 sectors of 256 bytes, as FloppyDiskController holds it. Track 17 keeps
// the FAT (sector 2: one byte per 9-sector granule, $FF free, else the next granule or $C0 +
// sectors used in the last one) and the directory (sectors 3-11: 32-byte entries, name 8,
// extension 3, file type, ASCII flag, first granule, bytes used in the last sector).
function disk(files) {
  const img = Buffer.alloc(35 * 18 * 256, 0xFF);
  const sector = (track, s) => (track * 18 + s - 1) * 256;
  const fat = sector(17, 2);
  img.fill(0, fat + 68, fat + 256);
  let granule = 0, entry = sector(17, 3);
  for (const f of files) {
    const data = f.data;
    const first = granule;
    for (let done = 0; done < data.length; granule++) {
      const track = granule >> 1, start = sector(track < 17 ? track : track + 1, (granule & 1) * 9 + 1);
      const part = data.subarray(done, done + 9 * 256);
      part.copy(img, start);
      done += part.length;
      img[fat + granule] = done < data.length ? granule + 1 : 0xC0 + Math.ceil(part.length / 256);
    }
    img.fill(0, entry, entry + 32);
    img.write(f.name.padEnd(8), entry, 'latin1');
    img.write(f.ext.padEnd(3), entry + 8, 'latin1');
    img[entry + 11] = f.type;
    img[entry + 12] = f.ascii ? 0xFF : 0;
    img[entry + 13] = first;
    img.writeUInt16BE((data.length - 1) % 256 + 1, entry + 14);
    entry += 32;
  }
  return img;
}

const text = (s) => Buffer.from(s.replace(/\n/g, '\r'), 'latin1');  // the machine ends lines with CR

fs.writeFileSync(path.join(outDir, 'tape.cas'), tape('TAPE', readBin('tape.bin')));
fs.writeFileSync(path.join(outDir, 'hello.cas'), tape('HELLO', readBin('hello.bin')));
fs.writeFileSync(path.join(outDir, 'tone.cas'), tape('TONE', readBin('tone.bin')));
fs.writeFileSync(path.join(outDir, 'donut.dsk'), disk([
  { name: 'HELLO', ext: 'BIN', type: 2, data: readBin('hello.bin').file },
  { name: 'DONUT', ext: 'BAS', type: 0, ascii: true,
    data: text('10 CLS\n20 PRINT "THE DEFAULT DISK"\n30 FOR I=1 TO 8:PRINT I;:NEXT\n') },
  { name: 'README', ext: 'TXT', type: 1, ascii: true,
    data: text('THIS DISK IS FETCHED AS DONUT.CDSK\nWHEN DISK BASIC FIRST STARTS.\n') },
]));
fs.writeFileSync(path.join(outDir, 'samples.dsk'), disk([
  { name: 'VIDEO', ext: 'BIN', type: 2, data: readBin('video.bin').file },
  { name: 'JOYSTICK', ext: 'BIN', type: 2, data: readBin('joystick.bin').file },
  { name: 'TONE', ext: 'BIN', type: 2, data: readBin('tone.bin').file },
]));
