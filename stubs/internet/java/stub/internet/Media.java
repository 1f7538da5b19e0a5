package stub.internet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import stub.internet.StubInternet.Req;
import stub.internet.StubInternet.Res;

/**
 * Stand-in for the video CDNs and image servers behind the sites: on every stub host, /media/...
 * serves each catalog episode as an HLS master playlist, media playlists of silent MP3 segments
 * and a small MP4 file, all made at run time; /img/{slug}.png is a solid-colour poster per title.
 */
final class Media {
    private static final Pattern PATH = Pattern.compile("/media/([a-z0-9-]+)/(\\d+)/(master\\.m3u8|(\\d+)\\.m3u8|(\\d+)/seg(\\d+)\\.mp3|(\\d+)\\.mp4)");
    private static final int FRAME = 417, FRAMES = 38, SEGMENTS = 3;

    static void register() {
        StubInternet.register(Media::serve, "*media");
    }

    /** The master playlist URL of an episode on the given base; uri is "abs" (full URLs), "path" (/media/...) or "rel". */
    static String master(String base, Catalog.Episode e, String uri) {
        return base + dir(e) + "master.m3u8" + ("abs".equals(uri) ? "" : "?uri=" + uri);
    }

    static String mp4(String base, Catalog.Episode e, int quality) { return base + dir(e) + quality + ".mp4"; }

    static String thumb(String base, Catalog.Title t) { return base + "/img/" + t.slug + ".png"; }

    private static String dir(Catalog.Episode e) { return "/media/" + e.title.slug + "/" + e.n + "/"; }

    static Res serve(Req r) throws IOException {
        if (r.path.startsWith("/img/")) {
            Catalog.Title t = StubInternet.catalog.bySlug(r.path.substring(5).replace(".png", ""));
            // Each poster is a flat 16x24 image in one colour taken from the slug's hash, not
            // artwork.
            return t == null ? null : Res.of("image/png", png(t.slug.hashCode() | 0xff000000));
        }
        Matcher m = PATH.matcher(r.path);
        if (!m.matches()) return null;
        Catalog.Title t = StubInternet.catalog.bySlug(m.group(1));
        Catalog.Episode e = t == null ? null : t.episode(Integer.parseInt(m.group(2)));
        if (e == null) return null;
        if (m.group(3).equals("master.m3u8")) {
            String form = r.q("uri");
            String prefix = form.equals("rel") ? "" : form.equals("path") ? dir(e) : r.base() + dir(e);
            StringBuilder b = new StringBuilder("#EXTM3U\n");
            // Both variants advertise a bandwidth and a video resolution, for 720
            // BANDWIDTH=1440000 and RESOLUTION=1280x720. Yet every segment is the same silent mono
            // MP3 audio, with no video, unlike a real rendition.
            for (int q : new int[]{360, 720})
                b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(q * 2000).append(",RESOLUTION=").append(q * 16 / 9).append('x').append(q)
                        .append('\n').append(prefix).append(q).append(".m3u8\n");
            return Res.text("application/vnd.apple.mpegurl", b.toString());
        }
        if (m.group(4) != null) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int k = 0; k < SEGMENTS; k++) b.append("#EXTINF:").append(FRAMES * 1152 / 44100.0).append(",\n").append(m.group(4)).append("/seg").append(k).append(".mp3\n");
            return Res.text("application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
        }
        // The quality in the path (group 5) is not read, so the 360 and 720 playlists lead to
        // byte-identical segments, and every episode gets the same silence.
        if (m.group(5) != null) return Integer.parseInt(m.group(6)) < SEGMENTS ? Res.of("audio/mpeg", mp3(FRAMES)) : null;
        // The requested quality (group 7) is ignored as well. Every .mp4 URL returns the same
        // audio-only file of 76 frames, about 1.99 seconds long.
        return Res.of("video/mp4", mp4File(FRAMES * 2)).with("Accept-Ranges", "none");
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): a header and zeroed side info and data. */
    static byte[] mp3(int frames) {
        byte[] out = new byte[frames * FRAME];
        for (int f = 0; f < frames; f++) {
            out[f * FRAME] = (byte) 0xFF; out[f * FRAME + 1] = (byte) 0xFB; out[f * FRAME + 2] = (byte) 0x90; out[f * FRAME + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** An ISO MP4 file with one audio track holding the silent MP3 frames. */
    static byte[] mp4File(int frames) throws IOException {
        byte[] ftyp = box("ftyp", w -> { w.writeBytes("isom"); w.writeInt(512); w.writeBytes("isomiso2mp41"); });
        int durMs = (int) (frames * 1152L * 1000 / 44100);
        int[] identity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", w -> { w.writeInt(0); w.writeInt(0); w.writeInt(0); w.writeInt(1000); w.writeInt(durMs);
            w.writeInt(0x10000); w.writeShort(0x100); w.write(new byte[10]); for (int v : identity) w.writeInt(v); w.write(new byte[24]); w.writeInt(2); });
        byte[] tkhd = box("tkhd", w -> { w.writeInt(3); w.writeInt(0); w.writeInt(0); w.writeInt(1); w.writeInt(0); w.writeInt(durMs);
            w.write(new byte[8]); w.writeShort(0); w.writeShort(0); w.writeShort(0x100); w.writeShort(0); for (int v : identity) w.writeInt(v); w.writeInt(0); w.writeInt(0); });
        byte[] mdhd = box("mdhd", w -> { w.writeInt(0); w.writeInt(0); w.writeInt(0); w.writeInt(44100); w.writeInt(frames * 1152); w.writeShort(0x55C4); w.writeShort(0); });
        byte[] hdlr = box("hdlr", w -> { w.writeInt(0); w.writeInt(0); w.writeBytes("soun"); w.write(new byte[12]); w.writeBytes("SoundHandler"); w.write(0); });
        byte[] smhd = box("smhd", w -> { w.writeInt(0); w.writeInt(0); });
        byte[] dinf = box("dinf", w -> w.write(box("dref", d -> { d.writeInt(0); d.writeInt(1); d.write(box("url ", u -> u.writeInt(1))); })));
        byte[] esds = box("esds", w -> { w.writeInt(0);
            w.write(new byte[]{3, 21, 0, 0, 0, 4, 13, 0x6B, 0x15, 0, 0, 0, 0, 1, (byte) 0xF4, 0, 0, 1, (byte) 0xF4, 0, 6, 1, 2}); });
        byte[] mp4a = box("mp4a", w -> { w.write(new byte[6]); w.writeShort(1); w.write(new byte[8]); w.writeShort(1); w.writeShort(16);
            w.writeShort(0); w.writeShort(0); w.writeInt(44100 << 16); w.write(esds); });
        int mdatStart = 0; // filled below once moov's size is known
        byte[][] holder = new byte[1][];
        for (int pass = 0; pass < 2; pass++) {
            final int offset = mdatStart;
            byte[] stbl = box("stbl", w -> {
                w.write(box("stsd", d -> { d.writeInt(0); d.writeInt(1); d.write(mp4a); }));
                w.write(box("stts", d -> { d.writeInt(0); d.writeInt(1); d.writeInt(frames); d.writeInt(1152); }));
                w.write(box("stsc", d -> { d.writeInt(0); d.writeInt(1); d.writeInt(1); d.writeInt(frames); d.writeInt(1); }));
                w.write(box("stsz", d -> { d.writeInt(0); d.writeInt(FRAME); d.writeInt(frames); }));
                w.write(box("stco", d -> { d.writeInt(0); d.writeInt(1); d.writeInt(offset); }));
            });
            byte[] minf = box("minf", w -> { w.write(smhd); w.write(dinf); w.write(stbl); });
            byte[] mdia = box("mdia", w -> { w.write(mdhd); w.write(hdlr); w.write(minf); });
            byte[] trak = box("trak", w -> { w.write(tkhd); w.write(mdia); });
            holder[0] = box("moov", w -> { w.write(mvhd); w.write(trak); });
            mdatStart = ftyp.length + holder[0].length + 8;
        }
        byte[] mdat = box("mdat", w -> w.write(mp3(frames)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp); out.write(holder[0]); out.write(mdat);
        return out.toByteArray();
    }

    private interface Body { void write(DataOutputStream w) throws IOException; }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(out);
        w.writeInt(content.size() + 8); w.writeBytes(type); content.writeTo(w);
        return out.toByteArray();
    }

    /** A 16x24 PNG of one colour. */
    static byte[] png(int argb) throws IOException {
        int wd = 16, ht = 24;
        byte[] raw = new byte[ht * (wd * 3 + 1)];
        for (int y = 0; y < ht; y++) for (int x = 0; x < wd; x++) {
            int i = y * (wd * 3 + 1) + 1 + x * 3;
            raw[i] = (byte) (argb >> 16); raw[i + 1] = (byte) (argb >> 8); raw[i + 2] = (byte) argb;
        }
        Deflater d = new Deflater(); d.setInput(raw); d.finish();
        byte[] buf = new byte[raw.length + 64]; int n = d.deflate(buf); d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) wd, 0, 0, 0, (byte) ht, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream w = new DataOutputStream(out);
        w.writeInt(data.length); w.writeBytes(type); w.write(data);
        CRC32 crc = new CRC32(); crc.update(type.getBytes("ISO-8859-1")); crc.update(data);
        w.writeInt((int) crc.getValue());
    }
}
