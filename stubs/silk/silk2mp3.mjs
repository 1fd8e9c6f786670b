// Stand-in for the SILK codec inside native library "x" (com.seldetor.trace.JNI.silkToMP3): converts one
// SILK voice file to MP3 with the npm packages silk-wasm (decode) and @breezystack/lamejs (encode).
// Usage: node silk2mp3.mjs SRC DST   exit status 0 on success, 1 on any failure (DST is then left untouched).
import fs from 'fs';
import { decode } from 'silk-wasm';
import { Mp3Encoder } from '@breezystack/lamejs';

const RATE = 24000;
const [src, dst] = process.argv.slice(2);

try {
    if (!src || !dst) throw new Error('usage: silk2mp3.mjs SRC DST');
    let data = fs.readFileSync(src);
    // silk-wasm reads the Tencent form, one byte (0x02) before "#!SILK_V3"; a plain "#!SILK_V3" file gets it added.
    const tag = data.indexOf('#!SILK_');
    if (tag === 0) data = Buffer.concat([Buffer.from([2]), data]);
    else if (tag !== 1) throw new Error('not a SILK file: ' + src);
    const pcm = (await decode(data, RATE)).data;
    if (pcm.length < 2) throw new Error('no audio in ' + src);
    const samples = new Int16Array(pcm.buffer, pcm.byteOffset, pcm.byteLength >> 1);
    const encoder = new Mp3Encoder(1, RATE, 64);
    const out = [];
    for (let i = 0; i < samples.length; i += 1152) {
        const chunk = encoder.encodeBuffer(samples.subarray(i, i + 1152));
        if (chunk.length) out.push(Buffer.from(chunk));
    }
    out.push(Buffer.from(encoder.flush()));
    fs.writeFileSync(dst, Buffer.concat(out));
} catch (e) {
    console.error('silk2mp3: ' + (e && e.message ? e.message : e));
    process.exit(1);
}
