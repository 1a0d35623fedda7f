/*
 * Manages offline audio packs. start checks a job and launches one worker thread, which stores
 * each surah's mp3 via fetch (trying candidate URLs in order) or, failing that, fetchAyahs, then
 * writes one meta record into the JSON index and persists it with save. The index is loaded once
 * at construction, held in memory and touched only under lock, so packs, usedBytes, ready, probe
 * and the counters always see whole records. Live progress lives in volatile fields written by
 * start and the worker, so progress reads them without locking. cancel raises a flag that every
 * download loop polls between reads.
 */
package com.zenrelor.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline audio downloads. Downloads are HTTP GETs executed with
 * HttpURLConnection on a background thread. Every candidate is validated:
 * wrong status / non-audio content type / first bytes without an mp3
 * header / <2KB => the file is discarded and the next candidate tried;
 * the per-file SHA-256 hashes are recorded in the index.
 *
 * Storage layout (app-private files dir):
 *   files/dl/audio/<key>_<edition>_<sss>.mp3
 *   files/dl-index.json   {"<packId>": {id,label,key,edition,suras:[...],
 *                          bytes,files,expected,state,failed,
 *                          hashes:{"<sura>":"<sha256>"},lastHeader,at}}
 */
final class Dl {
    private static final String UA = "NoorApp/3.14";
    /**
     * Relative to the app files dir; save also writes a sibling with a ".tmp" suffix.
     */
    static final String INDEX = "dl-index.json";

    private final Context ctx;
    private final Object lock = new Object();
    /**
     * Replaced wholesale by load; every read and write happens under lock.
     */
    private JSONObject index;                 // packId -> meta
    private final File root;

    // Live task state (one active download at a time)
    private volatile String activeId = null;
    /**
     * Cleared by start, set by cancel(), and polled by runTask, fetch and fetchAyahs between
     * reads.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    /**
     * done counts surahs fetched in this run plus those already on disk; total is the number of
     * requested surahs.
     */
    private volatile int done = 0, total = 0;
    private volatile long bytes = 0;
    private volatile String state = "idle";   // idle|running|done|canceled|partial
    private volatile long startedAt = 0;
    private volatile String current = "";     // file name currently in flight
    /**
     * Set by fetch whenever a fresh body's first chunk is accepted; it is never reset, so it keeps
     * its value across files and tasks.
     */
    private volatile String lastHeader = "";  // kind of the last accepted mp3 header

    Dl(Context c) {
        ctx = c;
        root = new File(c.getFilesDir(), "dl");
        // Loading here means the index is ready before any other call.
        load();
    }

    /**
     * Reads the whole index into a buffer the size of the file. Any failure, such as a missing
     * file or malformed JSON, leaves an empty index, so every pack is forgotten while its audio
     * files stay on disk.
     */
    private void load() {
        synchronized (lock) {
            index = new JSONObject();
            try {
                File f = new File(ctx.getFilesDir(), INDEX);
                if (f.exists() && f.length() > 0) {
                    FileInputStream in = new FileInputStream(f);
                    int n = (int) f.length();
                    byte[] buf = new byte[n];
                    int r, off = 0;
                    while (off < n && (r = in.read(buf, off, n - off)) > 0) off += r;
                    in.close();
                    index = new JSONObject(new String(buf, 0, off, "UTF-8"));
                }
            } catch (Throwable t) { index = new JSONObject(); }
        }
    }

    /**
     * Writes to a ".tmp" file first, so a failure while writing leaves the previous index file
     * untouched. Errors are swallowed, so the in-memory index can be ahead of the disk copy.
     */
    private void save() {
        synchronized (lock) {
            try {
                File f = new File(ctx.getFilesDir(), INDEX + ".tmp");
                FileOutputStream out = new FileOutputStream(f);
                out.write(index.toString().getBytes("UTF-8"));
                out.flush(); out.close();
                File real = new File(ctx.getFilesDir(), INDEX);
                if (real.exists()) real.delete();
                f.renameTo(real);
            } catch (Throwable ignored) {}
        }
    }

    File audioDir() { return new File(root, "audio"); }
    /**
     * Left-pads with zeros to at least three digits: 7 gives "007" and 114 stays "114"; 1000 keeps
     * its four digits.
     */
    static String pad3(int n) { String s = String.valueOf(n); while (s.length() < 3) s = "0" + s; return s; }
    /**
     * For example key "k", edition "e" and surah 2 give "k_e_002.mp3".
     */
    static String fileName(String key, String ed, int surah) {
        return key + "_" + ed + "_" + pad3(surah) + ".mp3";
    }
    File fileFor(String key, String ed, int surah) {
        return new File(audioDir(), fileName(key, ed, surah));
    }
    /**
     * Canonical paths resolve ".." and symlinks, so a key or edition holding "../" fails this
     * test. The trailing separator stops a sibling directory whose name merely begins with "audio"
     * from matching the prefix.
     */
    private boolean inAudioDir(File f) {
        try {
            String base = audioDir().getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) { return false; }
    }

    // ---- index ----
    String packs() {
        synchronized (lock) {
            JSONArray arr = new JSONArray();
            Iterator<String> it = index.keys();
            List<String> ids = new ArrayList<String>();
            while (it.hasNext()) ids.add(it.next());
            // Sorting gives a stable order, because JSONObject key iteration order is not
            // guaranteed.
            Collections.sort(ids);
            for (String id : ids) {
                JSONObject m = index.optJSONObject(id);
                if (m != null) arr.put(m);
            }
            return arr.toString();
        }
    }

    /**
     * Sums the byte counts recorded per pack rather than scanning disk; a file that belongs to two
     * packs counts once for each.
     */
    long usedBytes() {
        synchronized (lock) {
            long t = 0;
            Iterator<String> it = index.keys();
            while (it.hasNext()) {
                JSONObject m = index.optJSONObject(it.next());
                if (m != null) t += m.optLong("bytes", 0);
            }
            return t;
        }
    }

    // ---- task control ----
    // jobJson: {id,label,key,edition,suras:[..],srcs:[[url,url,..],...],
    //           ayahs:[..],ea,eaHost}
    // srcs[i] candidates for suras[i]; every candidate is validated the
    // same way before acceptance.
    synchronized String start(String jobJson) {
        try {
            final JSONObject job = new JSONObject(jobJson);
            final String id = job.optString("id", "");
            if (id.length() == 0) return "error:no-id";
            // Only one task runs at a time; activeId is set below and cleared only at the very end
            // of runTask.
            if (activeId != null) return "busy";          // one task at a time
            synchronized (lock) {
                // Only a finished pack is refused; a canceled or partial pack can be started
                // again, and runTask then skips the files it already has.
                JSONObject prev = index.optJSONObject(id);
                if (prev != null && "done".equals(prev.optString("state")))
                    return "exists";
            }
            final JSONArray suras = job.optJSONArray("suras");
            final String key = job.optString("key", "");
            final String ed = job.optString("edition", "");
            if (suras == null || suras.length() == 0 || key.length() == 0 || ed.length() == 0)
                return "error:no-files";
            // Every target path must resolve inside the audio dir before anything runs; a
            // non-integer surah entry reads as 0.
            for (int i = 0; i < suras.length(); i++)
                if (!inAudioDir(fileFor(key, ed, suras.optInt(i, 0))))
                    return "error:bad-name";
            // Live fields are reset before the thread starts, so progress reports "running" with
            // the new totals at once.
            cancel.set(false);
            activeId = id; done = 0; total = suras.length();
            bytes = 0; state = "running"; current = ""; startedAt = System.currentTimeMillis();
            Thread t = new Thread(new Runnable() {
                public void run() { runTask(job, id, suras, key, ed); }
            });
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
            return "started";
        } catch (Throwable t) { return "error:" + t.getClass().getSimpleName(); }
    }

    /**
     * Processes the surahs strictly in order on the worker thread. Each one is either skipped as
     * present, fetched from its candidates, or built from per-ayah files. Afterwards it always
     * records a meta entry and saves the index, even after an exception.
     */
    private void runTask(JSONObject job, String id, JSONArray suras, String key, String ed) {
        int failed = 0;
        JSONObject hashes = new JSONObject();
        try {
            JSONArray srcs = job.optJSONArray("srcs");
            JSONArray aya = job.optJSONArray("ayahs"); // per-surah ayah count (parallel to suras)
            String ea = job.optString("ea", "");       // EveryAyah folder; "" = no per-ayah fallback
            String eaHost = job.optString("eaHost", "https://everyayah.com/data/");
            // Cancel stops the loop early; surahs never visited count as neither done nor failed.
            for (int i = 0; i < suras.length() && !cancel.get(); i++) {
                int surah = suras.optInt(i, 0);
                current = fileName(key, ed, surah);
                File out = fileFor(key, ed, surah);
                // Resume / dedupe: an existing file over 2KB counts as done
                // without a re-download.
                boolean have = out.exists() && out.length() > 2048;
                // A present file adds its size to bytes, but its hash is not recorded, because
                // hashes are taken only for files fetched in this run.
                if (have) { bytes += out.length(); done++; continue; }
                // Blank URLs are dropped; if srcs is missing or shorter than suras, the list is
                // empty and control goes straight to the per-ayah fallback.
                List<String> cands = new ArrayList<String>();
                if (srcs != null && i < srcs.length()) {
                    JSONArray row = srcs.optJSONArray(i);
                    if (row != null) for (int j = 0; j < row.length(); j++) {
                        String u = row.optString(j, "");
                        if (u.length() > 0) cands.add(u);
                    }
                }
                long got = -1; String goodHash = "";
                // Candidates are tried in order until one returns a positive count. All of them
                // share the same ".part" file, so a partial body left by one candidate is resumed
                // with a Range request against the next.
                for (int c = 0; c < cands.size() && got <= 0 && !cancel.get(); c++) {
                    got = fetch(cands.get(c), out);
                    if (got > 0) { goodHash = sha256(out); }
                }
                // Per-ayah fallback: if every whole-surah candidate failed,
                // build one mp3 by concatenating the surah's per-ayah files.
                if (got <= 0 && ea.length() > 0 && aya != null && i < aya.length()) {
                    int n = aya.optInt(i, 0);
                    // fetchAyahs truncates the shared ".part" file, so any partial left by the
                    // whole-surah candidates is discarded.
                    long built = fetchAyahs(eaHost, ea, surah, n, out);
                    if (built > 0) { got = built; goodHash = sha256(out); }
                }
                if (got > 0) {
                    bytes += got;
                    done++;
                    try { hashes.put(String.valueOf(surah), goodHash); } catch (Throwable ig) {}
                } else {
                    failed++;
                }
            }
        } catch (Throwable t) {}
        boolean wasCanceled = cancel.get();
        // Example: 3 surahs, one already present and two fetched, gives done 3, total 3 and failed
        // 0, so the state is "done".
        boolean complete = (failed == 0 && done >= total && !wasCanceled);
        current = "";
        synchronized (lock) {
            try {
                // A fresh record replaces any earlier one for this id, so hashes from previous
                // runs are dropped for files skipped as present.
                JSONObject m = new JSONObject();
                m.put("id", id);
                m.put("label", job.optString("label", id));
                m.put("key", key);
                m.put("edition", ed);
                m.put("suras", job.optJSONArray("suras") != null ? job.optJSONArray("suras") : new JSONArray());
                m.put("bytes", bytes);
                m.put("files", done);
                m.put("expected", total);
                // Canceled takes precedence over partial, even when some surahs also failed.
                m.put("state", complete ? "done" : (wasCanceled ? "canceled" : "partial"));
                m.put("failed", failed);
                m.put("hashes", hashes);
                m.put("lastHeader", lastHeader);
                m.put("at", System.currentTimeMillis());
                index.put(id, m);
            } catch (Throwable ig) {}
            save();
            state = complete ? "done" : (wasCanceled ? "canceled" : "partial");
        }
        // Cleared only after the index is saved, so a new start is accepted only once this task's
        // record is on disk.
        activeId = null;
    }

    /** Fetch one candidate to <out>. Returns byte count on a verified
     *  audio file (>2KB, sane first bytes, real audio content type), else
     *  -1. */
    private long fetch(String url, File out) {
        HttpURLConnection conn = null;
        OutputStream fos = null;
        // The part file sits beside its target and survives across calls and tasks, which makes
        // resuming possible.
        File tmp = new File(out.getPath() + ".part");
        long existing = tmp.exists() ? tmp.length() : 0;
        try {
            File dir = out.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", UA);
            conn.setInstanceFollowRedirects(true);
            // Example: a 10000-byte part file sends "bytes=10000-".
            if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) return -1;
            // A server that ignores Range answers 200, so the part file is overwritten rather than
            // appended to.
            if (code == 200) existing = 0; // full body: the part file is rewritten from the start
            String ct = String.valueOf(conn.getContentType());
            // A missing content type becomes the string "null" via valueOf and is rejected.
            if (!(ct.contains("audio") || ct.contains("octet-stream") || ct.contains("mpeg")))
                return -1;                              // HTML/JSON block page
            // For a 206, the length reported is only the remaining bytes, so the existing bytes
            // are added: 10000 on disk plus 40000 sent gives 50000.
            long wantTotal = conn.getContentLength();
            if (code == 206) wantTotal += existing;
            InputStream in = conn.getInputStream();
            // Appends only when resuming under a 206; otherwise the part file is truncated.
            fos = new FileOutputStream(tmp, existing > 0 && code == 206);
            byte[] buf = new byte[16384];
            // When resuming, the first chunk was already checked on an earlier call, so only a
            // fresh body's first read is inspected.
            int n; long total = existing; boolean head = (existing > 0);
            // The loop ends at end of stream, on cancel, or when the first chunk has no recognized
            // header.
            while ((n = in.read(buf)) > 0 && !cancel.get()) {
                if (!head) {
                    String kind = headerKind(buf, n);
                    head = kind.length() > 0;
                    if (head) lastHeader = kind;
                    else break; // not audio under a 200
                }
                fos.write(buf, 0, n);
                total += n;
            }
            fos.flush(); fos.close(); in.close();
            // After a cancel the part file is kept, so a later run can resume it.
            if (cancel.get()) return -1;
            if (head && total > 2048) {
                // Incomplete body: keep the partial for a later resume
                if (wantTotal > 0 && total < wantTotal) return -1;
                if (out.exists()) out.delete();
                // The returned count includes the resumed bytes, and out is replaced only once the
                // body is complete.
                return tmp.renameTo(out) ? total : -1;
            }
            // Rejected or tiny bodies are deleted, so the next candidate starts from zero. An
            // early bad status or content type return keeps the part.
            tmp.delete();
            return -1; // <=2KB or no valid audio head -> never accept
        } catch (Throwable t) {
            // Timeouts and I/O errors keep the part file for a later Range resume.
            return -1;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ig) {}
            if (fos != null) try { fos.close(); } catch (Throwable ig) {}
        }
    }

    /** Build ONE file for a surah by concatenating its per-ayah mp3s
     *  (<host><folder>/<sss><aaa>.mp3 for ayahs 1..n). Any non-200
     *  response aborts; the assembled file must be >2KB. */
    private long fetchAyahs(String host, String folder, int surah, int n, File out) {
        File part = new File(out.getPath() + ".part");
        // Returns before touching any file when the ayah count is missing or zero.
        if (n <= 0) return -1;
        FileOutputStream fos = null;
        try {
            if (out.getParentFile() != null && !out.getParentFile().exists())
                out.getParentFile().mkdirs();
            // Starts from an empty part file; no resume is attempted here.
            fos = new FileOutputStream(part, false);
            byte[] buf = new byte[16384];
            long total = 0;
            for (int a = 1; a <= n; a++) {
                if (cancel.get()) { fos.close(); return -1; }
                // Example: surah 2, ayah 5 gives folder + "/002005.mp3" after the host.
                String url = host + folder + "/" + pad3(surah) + pad3(a) + ".mp3";
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    c.setRequestProperty("User-Agent", UA);
                    c.setInstanceFollowRedirects(true);
                    int code = c.getResponseCode();
                    // One missing ayah aborts the whole surah and deletes the part file. Ayah
                    // bodies are not checked for an audio header.
                    if (code != 200) { fos.close(); part.delete(); return -1; }
                    InputStream in = c.getInputStream();
                    int r;
                    // A cancel only ends this read; the check at the next ayah, or after the loop,
                    // returns -1.
                    while ((r = in.read(buf)) > 0 && !cancel.get()) { fos.write(buf, 0, r); total += r; }
                    in.close();
                } finally { if (c != null) try { c.disconnect(); } catch (Throwable ig) {} }
            }
            fos.flush(); fos.close();
            if (cancel.get()) return -1;
            // The same 2KB minimum as fetch applies to the combined file.
            if (total <= 2048) { part.delete(); return -1; }
            if (out.exists()) out.delete();
            return part.renameTo(out) ? total : -1;
        } catch (Throwable t) {
            try { if (fos != null) fos.close(); } catch (Throwable ig) {}
            return -1;
        }
    }

    /**
     * Used only on the first chunk of a fresh body. It returns "id3" for the three-byte tag, and
     * "sync" when the first byte is 0xFF and the top three bits of the second are set.
     */
    private static String headerKind(byte[] b, int n) {
        if (n >= 3 && b[0] == 0x49 && b[1] == 0x44 && b[2] == 0x33) return "id3"; // ID3
        if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0) return "sync";
        return ""; // HTML/JSON/etc -> reject
    }

    /**
     * Returns 64 lowercase hex digits, or "" on any error, and that "" is recorded as the hash.
     */
    private static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[32768]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Only raises the flag; the worker notices it at its next read and records the pack as
     * canceled. With no task active, the flag stays set until the next start clears it.
     */
    void cancel() { cancel.set(true); }

    /**
     * Reads the volatile fields without a lock; only usedBytes locks. After a task ends, state
     * keeps its final value while "active" turns false.
     */
    String progress() {
        try {
            JSONObject p = new JSONObject();
            p.put("id", activeId == null ? "" : activeId);
            p.put("state", state);
            p.put("done", done); p.put("total", total);
            p.put("bytes", bytes);
            p.put("used", usedBytes());
            p.put("active", activeId != null);
            p.put("file", current);
            if (startedAt > 0 && activeId != null)
                p.put("ms", System.currentTimeMillis() - startedAt);
            return p.toString();
        } catch (Throwable t) { return "{}"; }
    }

    /**
     * Deletes the target and part file for every listed surah, including files shared with another
     * pack of the same key and edition, which stays in the index. Returns the freed byte count as
     * a decimal string, or "absent".
     */
    String remove(String id) {
        synchronized (lock) {
            JSONObject m = index.optJSONObject(id);
            if (m == null) return "absent";
            JSONArray suras = m.optJSONArray("suras");
            String key = m.optString("key", ""), ed = m.optString("edition", "");
            long freed = 0;
            try {
                if (suras != null && key.length() > 0)
                    for (int i = 0; i < suras.length(); i++) {
                        File f = fileFor(key, ed, suras.getInt(i));
                        if (!inAudioDir(f)) continue;
                        // Freed bytes count only finished files, not part files.
                        if (f.exists()) { freed += f.length(); f.delete(); }
                        File p = new File(f.getPath() + ".part");
                        if (p.exists()) p.delete();
                    }
            } catch (Throwable ig) {}
            // The record is removed even if deleting files threw part-way.
            index.remove(id);
            save();
            return String.valueOf(freed);
        }
    }

    /** Suras available offline for the given key: the suras of every
     *  done pack with that key. */
    String ready(String key) {
        // Built under the lock but serialized after releasing it; a surah held by two done packs
        // appears twice.
        JSONArray outSuras = new JSONArray();
        synchronized (lock) {
            Iterator<String> it = index.keys();
            while (it.hasNext()) {
                JSONObject m = index.optJSONObject(it.next());
                if (m == null || !key.equals(m.optString("key", ""))) continue;
                JSONArray a = m.optJSONArray("suras");
                if (a == null || !"done".equals(m.optString("state", ""))) continue;
                for (int i = 0; i < a.length(); i++) outSuras.put(a.optInt(i));
            }
        }
        return outSuras.toString();
    }

    /**
     * Returns 0 when no pack is done.
     */
    long lastDoneAt() {
        synchronized (lock) {
            long t = 0; Iterator<String> it = index.keys();
            while (it.hasNext()) {
                JSONObject m = index.optJSONObject(it.next());
                if (m != null && "done".equals(m.optString("state", "")))
                    t = Math.max(t, m.optLong("at", 0));
            }
            return t;
        }
    }

    int doneCount() {
        synchronized (lock) {
            int n = 0; Iterator<String> it = index.keys();
            while (it.hasNext()) {
                JSONObject m = index.optJSONObject(it.next());
                if (m != null && "done".equals(m.optString("state", ""))) n++;
            }
            return n;
        }
    }

    /** Diagnostic probe: describes the most recently recorded pack and
     *  the audio file of its last surah. */
    String probe() {
        synchronized (lock) {
            try {
                // Picks the pack with the greatest "at"; on a tie, the first one met in iteration
                // wins.
                JSONObject best = null; Iterator<String> it = index.keys();
                while (it.hasNext()) {
                    JSONObject m = index.optJSONObject(it.next());
                    if (m != null && (best == null ||
                            m.optLong("at", 0) > best.optLong("at", 0))) best = m;
                }
                JSONObject r = new JSONObject();
                if (best == null) return "{}";
                r.put("id", best.optString("id", ""));
                r.put("label", best.optString("label", ""));
                r.put("key", best.optString("key", ""));
                r.put("edition", best.optString("edition", ""));
                r.put("state", best.optString("state", ""));
                r.put("bytes", best.optLong("bytes", 0));
                r.put("at", best.optLong("at", 0));
                r.put("header", best.optString("lastHeader", ""));
                JSONArray a = best.optJSONArray("suras");
                if (a != null && a.length() > 0) {
                    int s = a.optInt(a.length() - 1, 0); // last surah of the pack
                    String nm = fileName(best.optString("key", ""), best.optString("edition", ""), s);
                    File f = new File(audioDir(), nm);
                    r.put("file", nm);
                    r.put("exists", f.exists());
                    r.put("size", f.exists() ? f.length() : 0);
                }
                return r.toString();
            } catch (Throwable t) { return "{}"; }
        }
    }

    // usable space in the app's files dir
    long freeBytes() {
        // Returns -1 if the query throws.
        try { return ctx.getFilesDir().getUsableSpace(); } catch (Throwable t) { return -1; }
    }
}
