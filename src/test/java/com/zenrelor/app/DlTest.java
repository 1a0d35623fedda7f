/*
 * Tests Dl against an HttpServer on loopback with a free port, where each request path selects a
 * scripted response. Every request is recorded in hits as its path plus any Range header, so tests
 * can assert the exact order of candidate URLs tried. Jobs are JSON built by job(). run starts
 * one, polls progress until it is inactive and returns the first pack record. Downloads finish
 * while the test thread sleeps, so the server threads and the test thread share hits and
 * busyAnswer.
 */
package com.zenrelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// كل التنزيلات من خادم محلي على هذا الجهاز
@RunWith(RobolectricTestRunner.class)
public class DlTest {

    private HttpServer server;
    private String base;
    private Dl dl;
    /**
     * Written by server handler threads and read by the test thread, hence the synchronized list.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set on a server thread inside /slow.mp3 and read by the test after the job ends.
     */
    private volatile String busyAnswer;

    /**
     * Fills size bytes with the repeating i*7 pattern, then overwrites the first three bytes with
     * the given pair followed by 0x33. With 0x49 0x44 this gives an ID3 tag header, and with 0xFF
     * 0xFB an MPEG frame sync.
     */
    private static byte[] mp3(int size, int b0, int b1) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7);
        b[0] = (byte) b0; b[1] = (byte) b1; b[2] = 0x33;
        return b;
    }
    /**
     * ID3 is 5000 bytes and SYNC is 8000 bytes; the sizes are reused in the byte-count assertions
     * below.
     */
    private static final byte[] ID3 = mp3(5000, 0x49, 0x44), SYNC = mp3(8000, 0xFF, 0xFB);

    /**
     * A len of -1 tells HttpServer there is no body; the 404 branch relies on this with an empty
     * array.
     */
    private static void send(HttpExchange x, int code, String type, byte[] body, int len) throws java.io.IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, len);
        OutputStream o = x.getResponseBody();
        o.write(body);
        o.close();
    }

    @Before public void serve() throws Exception {
        dl = new Dl(RuntimeEnvironment.getApplication());
        // Port 0 lets the OS pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            hits.add(p + (range == null ? "" : " " + range));
            try {
                switch (p) {
                    case "/good.mp3": send(x, 200, "audio/mpeg", ID3, ID3.length); break;
                    // Real audio bytes sent as text/html, so only the content type can cause the
                    // rejection.
                    case "/html": send(x, 200, "text/html", ID3, ID3.length); break;
                    // The right type and length, but all zero bytes, so neither header is present.
                    case "/nohead": send(x, 200, "audio/mpeg", new byte[5000], 5000); break;
                    // A valid ID3 start cut to 2048 bytes, so only its size differs from good.mp3.
                    case "/tiny": send(x, 200, "audio/mpeg", Arrays.copyOf(ID3, 2048), 2048); break;
                    case "/cut": // النصف الأول ثم ينقطع، والباقي عند طلب Range
                        if (range == null) {
                            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
                            // Announces 8000 bytes but writes 4000. The unchecked exception
                            // escapes the IOException catch, so the connection drops mid-body.
                            x.sendResponseHeaders(200, 8000);
                            x.getResponseBody().write(SYNC, 0, 4000);
                            x.getResponseBody().flush();
                            throw new IllegalStateException("cut"); // الخادم يقطع الاتصال
                        } else send(x, 206, "audio/mpeg", Arrays.copyOfRange(SYNC, 4000, 8000), 4000);
                        break;
                    case "/slow.mp3": // يُسأل start أثناء عمل المهمة، ثم تُلغى
                        // This runs on the server thread while the job is still active, so the
                        // second start must answer busy. cancel runs before any body is sent.
                        busyAnswer = dl.start(job("other", "k", "[[\"" + base + "/good.mp3\"]]"));
                        dl.cancel();
                        send(x, 200, "audio/mpeg", ID3, ID3.length);
                        break;
                    default:
                        // Ayah files 1 to 3 of surah 2 are served as 1000 bytes each; ayah 4 and
                        // any other path fall through to a 404.
                        if (p.matches("/ea/f/00200[1-3].mp3")) send(x, 200, "audio/mpeg", Arrays.copyOf(ID3, 1000), 1000);
                        else send(x, 404, null, new byte[0], -1);
                }
            } catch (java.io.IOException ignored) {
                // Closes the exchange when a write fails so the handler thread does not leave it
                // open.
                x.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void close() { server.stop(0); }

    /**
     * Describes one pack with surah 2 and three ayahs. srcs is a raw JSON array of candidate URL
     * lists. The ayah fallback forms eaHost + ea + "/" + three-digit surah + three-digit ayah, so
     * surah 2, ayah 1 gives /ea/f/002001.mp3.
     */
    private String job(String id, String key, String srcs) {
        return "{\"id\":\"" + id + "\",\"label\":\"حزمة\",\"key\":\"" + key + "\",\"edition\":\"e\","
                + "\"suras\":[2],\"srcs\":" + srcs + ",\"ayahs\":[3],\"ea\":\"f\",\"eaHost\":\"" + base + "/ea/\"}";
    }

    private JSONObject run(String id, String srcs) throws Exception {
        assertEquals("started", dl.start(job(id, "k", srcs)));
        awaitIdle();
        return new JSONArray(dl.packs()).getJSONObject(0);
    }

    private void awaitIdle() throws InterruptedException, org.json.JSONException {
        // Polls at most 200 times 50 ms, about 10 seconds, and returns even if the job is still
        // active.
        for (int i = 0; i < 200 && new JSONObject(dl.progress()).getBoolean("active"); i++) Thread.sleep(50);
    }

    /**
     * Lowercase hex SHA-256, the form compared with the pack's hashes entry.
     */
    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    @Test public void packDownloadsListsPlaysAndRemoves() throws Exception {
        // Runs through the activity's Noor bridge so the page-facing methods are exercised, not Dl
        // alone.
        MainActivity.Bridge noor = MainActivityTest.bridgeOf(Robolectric.setupActivity(MainActivity.class));
        assertEquals("started", noor.dlStart(job("p1", "k", "[[\"" + base + "/good.mp3\"]]")));
        for (int i = 0; i < 200 && new JSONObject(noor.dlProgress()).getBoolean("active"); i++) Thread.sleep(50);
        JSONObject m = new JSONArray(noor.dlPacks()).getJSONObject(0);
        assertEquals("done", m.getString("state"));
        // Hashes are keyed by surah number as a string.
        assertEquals(sha256(ID3), m.getJSONObject("hashes").getString("2"));
        File f = new File(noor.dlFile("k", "e", 2));
        assertArrayEquals(ID3, Files.readAllBytes(f.toPath()));
        assertEquals("[2]", noor.dlReady("k"));
        // Used bytes equal the single 5000-byte surah file.
        assertEquals(ID3.length, noor.dlUsedBytes());
        assertEquals(1, noor.dlDoneCount());
        assertEquals(m.getLong("at"), noor.dlLastDoneAt());
        JSONObject probe = new JSONObject(noor.dlProbe());
        assertEquals("id3", probe.getString("header"));
        assertTrue(probe.getBoolean("exists"));
        // A second start with an existing id answers exists even though srcs is empty.
        assertEquals("exists", noor.dlStart(job("p1", "k", "[]")));
        // Removing answers the freed byte count as a string, and deletes the file and the record.
        // A second removal answers absent.
        assertEquals(String.valueOf(ID3.length), noor.dlRemove("p1"));
        assertFalse(f.exists());
        assertEquals("[]", noor.dlPacks());
        assertEquals("absent", noor.dlRemove("p1"));
    }

    @Test public void startRefusesBadJobs() {
        assertEquals("error:no-id", dl.start("{\"key\":\"k\"}"));
        assertEquals("error:no-files", dl.start("{\"id\":\"a\",\"key\":\"k\",\"edition\":\"e\",\"suras\":[]}"));
        // A key with parent-directory segments is refused as bad-name.
        assertEquals("error:bad-name", dl.start(job("a", "../../k", "[]")));
        // Unparsable input is reported as error: plus the exception's simple class name.
        assertEquals("error:JSONException", dl.start("not json"));
    }

    @Test public void rejectedCandidatesFallThrough() throws Exception {
        // The first four candidates fail in different ways: a 404, a wrong type, no audio header
        // and a too-short body. The hits list shows each is tried exactly once, in order, before
        // good.mp3 succeeds.
        JSONObject m = run("p", "[[\"" + base + "/missing\",\"" + base + "/html\",\"" + base + "/nohead\",\""
                + base + "/tiny\",\"" + base + "/good.mp3\"]]");
        assertEquals("done", m.getString("state"));
        assertEquals(Arrays.asList("/missing", "/html", "/nohead", "/tiny", "/good.mp3"), hits);
        assertArrayEquals(ID3, Files.readAllBytes(dl.fileFor("k", "e", 2).toPath()));
    }

    @Test public void interruptedBodyResumesWithRange() throws Exception {
        // Two /cut candidates. The first request is truncated at 4000 bytes. The second carries
        // bytes=4000- and its 206 remainder is appended, giving the full 8000-byte SYNC file.
        JSONObject m = run("p", "[[\"" + base + "/cut\",\"" + base + "/cut\"]]");
        assertEquals("done", m.getString("state"));
        assertEquals(Arrays.asList("/cut", "/cut bytes=4000-"), hits);
        assertArrayEquals(SYNC, Files.readAllBytes(dl.fileFor("k", "e", 2).toPath()));
        assertEquals(8000, m.getLong("bytes"));
    }

    @Test public void ayahFallbackBuildsSurah() throws Exception {
        // The only candidate 404s, so the surah is built from ayahs 1 to 3 and is 3 × 1000 = 3000
        // bytes.
        JSONObject m = run("p", "[[\"" + base + "/missing\"]]");
        assertEquals("done", m.getString("state"));
        assertEquals(Arrays.asList("/missing", "/ea/f/002001.mp3", "/ea/f/002002.mp3", "/ea/f/002003.mp3"), hits);
        assertEquals(3000, dl.fileFor("k", "e", 2).length());

        // آية مفقودة (الرابعة) تُسقط السورة كلها
        hits.clear();
        // The empty list [[]] gives no candidates, and changing ayahs [3] to [4] makes ayah 4 a
        // 404. The new pack is the second record, after p.
        assertEquals("started", dl.start(job("q", "k2", "[[]]").replace("[3]", "[4]")));
        awaitIdle();
        assertEquals("partial", new JSONArray(dl.packs()).getJSONObject(1).getString("state"));
        assertEquals("/ea/f/002004.mp3", hits.get(hits.size() - 1));
        assertFalse(dl.fileFor("k2", "e", 2).exists());
    }

    @Test public void busyThenCancelRecordsCanceled() throws Exception {
        // The hits list does not include the good.mp3 from the refused second job, so busy means
        // nothing was queued.
        JSONObject m = run("p", "[[\"" + base + "/slow.mp3\"]]");
        assertEquals("busy", busyAnswer);
        assertEquals("canceled", m.getString("state"));
        assertEquals("canceled", new JSONObject(dl.progress()).getString("state"));
        assertFalse(dl.fileFor("k", "e", 2).exists());
    }
}
