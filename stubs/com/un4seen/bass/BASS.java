/*
 * Stand-in for the native BASS audio library (com.un4seen.bass.BASS), which no registry serves.
 * A small Java replacement with only the members the app calls, under their real names: it opens
 * HTTP streams of 16-bit PCM WAV (asking for ICY metadata), reads each on its own threads at the
 * byte rate of its header, keeps the latest ICY title, tracks the channel state, positions,
 * buffering and levels from the PCM read, and calls the syncs on those threads. No sound device is
 * driven: nothing is played out loud. Plugins (HLS, SSL) and OGG tags do not exist here.
 */
package com.un4seen.bass;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public static final int BASS_ERROR_ALREADY = 14;

    public static final int BASS_CONFIG_NET_PLAYLIST = 21;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_FILEPOS_BUFFERING = 9;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_STALL = 6;
    public static final int BASS_SYNC_DOWNLOAD = 7;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public static final int BASS_LEVEL_STEREO = 2;

    // Error codes, config options and stream flags that the stand-in itself uses.
    private static final int BASS_OK = 0;
    private static final int BASS_ERROR_FILEOPEN = 2;
    private static final int BASS_ERROR_HANDLE = 5;
    private static final int BASS_ERROR_POSITION = 7;
    private static final int BASS_ERROR_INIT = 8;
    private static final int BASS_ERROR_ILLTYPE = 19;
    private static final int BASS_ERROR_NOPLAY = 24;
    private static final int BASS_ERROR_NOTAVAIL = 37;
    private static final int BASS_ERROR_FILEFORM = 41;
    private static final int BASS_CONFIG_NET_BUFFER = 12;
    private static final int BASS_CONFIG_NET_PREBUF_WAIT = 60;
    private static final int BASS_STREAM_AUTOFREE = 0x40000;
    private static final int BASS_STREAM_BLOCK = 0x100000;

    /**
     * Called when a sync set with BASS_ChannelSetSync is triggered.
     */
    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    /**
     * Receives the data of a URL stream as it is downloaded; buffer null marks the end.
     */
    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    /**
     * Channel information. The app reads none of its fields.
     */
    public static class BASS_CHANNELINFO {
    }

    // BASS keeps the error code of the last call per thread.
    private static final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return BASS_OK;
        }
    };

    private static volatile boolean initialized;
    private static final Map<Integer, Integer> config = new ConcurrentHashMap<>();
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    private static boolean ok() {
        lastError.set(BASS_OK);
        return true;
    }

    private static boolean fail(int error) {
        lastError.set(error);
        return false;
    }

    private static Stream stream(int handle) {
        Stream s = streams.get(handle);
        lastError.set(s == null ? BASS_ERROR_HANDLE : BASS_OK);
        return s;
    }

    /**
     * Initialises the output device. There is no device here, so only the state is kept.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        if (initialized)
            return fail(BASS_ERROR_ALREADY);
        initialized = true;
        return ok();
    }

    /**
     * Frees every stream and the output.
     */
    public static boolean BASS_Free() {
        if (!initialized)
            return fail(BASS_ERROR_INIT);
        for (Stream s : streams.values())
            s.free();
        initialized = false;
        return ok();
    }

    public static int BASS_ErrorGetCode() {
        return lastError.get();
    }

    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    /**
     * No plugin file exists here, so none can be loaded.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        fail(BASS_ERROR_FILEOPEN);
        return 0;
    }

    /**
     * Opens a 16-bit PCM WAV stream over HTTP and reads its header. Blocks while it connects and,
     * with BASS_CONFIG_NET_PREBUF_WAIT set, until the prebuffer is filled. 0 on failure.
     * The app always streams from the start (offset 0).
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!initialized) {
            fail(BASS_ERROR_INIT);
            return 0;
        }
        Stream s = new Stream(nextHandle.getAndIncrement(), url, flags, proc, user);
        try {
            if (!s.open()) {
                fail(BASS_ERROR_FILEFORM);
                return 0;
            }
        } catch (IOException e) {
            fail(BASS_ERROR_FILEOPEN);
            return 0;
        }
        streams.put(s.handle, s);
        s.start();
        if (config.getOrDefault(BASS_CONFIG_NET_PREBUF_WAIT, 0) != 0)
            s.awaitPrebuffer();
        ok();
        return s.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        s.free();
        return true;
    }

    /**
     * BASS_ACTIVE_STOPPED for handle 0 and freed handles.
     */
    public static int BASS_ChannelIsActive(int handle) {
        Stream s = stream(handle);
        return s == null ? BASS_ACTIVE_STOPPED : s.state(System.nanoTime());
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        return stream(handle) != null;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        if (restart && !s.setPosition(0))
            return false;
        s.play();
        return ok();
    }

    public static boolean BASS_ChannelPause(int handle) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        return s.pause() ? ok() : fail(BASS_ERROR_NOPLAY);
    }

    /**
     * Stops the channel; a stream made with BASS_STREAM_AUTOFREE is freed.
     */
    public static boolean BASS_ChannelStop(int handle) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        s.stop();
        return true;
    }

    /**
     * BASS_TAG_META answers the latest ICY metadata text ("StreamTitle='...';"); there are no other tags.
     */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = stream(handle);
        if (s == null)
            return null;
        String meta = tags == BASS_TAG_META ? s.meta : null;
        if (meta == null)
            fail(BASS_ERROR_NOTAVAIL);
        return meta;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = stream(handle);
        if (s == null)
            return 0;
        Sync sync = new Sync();
        sync.handle = nextHandle.getAndIncrement();
        sync.type = type;
        sync.proc = proc;
        sync.user = user;
        s.syncs.add(sync);
        return sync.handle;
    }

    /**
     * Positions are in bytes of PCM data (BASS_POS_BYTE).
     */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = stream(handle);
        return s == null ? -1 : s.dataLength;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = stream(handle);
        return s == null ? -1 : s.position(System.nanoTime());
    }

    /**
     * Seeks by re-opening the file with a Range request. Streams made with BASS_STREAM_BLOCK
     * cannot seek.
     */
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = stream(handle);
        return s != null && s.setPosition(pos);
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Stream s = stream(handle);
        return s == null ? -1 : (double) pos / s.byteRate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Stream s = stream(handle);
        return s == null ? -1 : (long) (pos * s.byteRate) / s.blockAlign * s.blockAlign;
    }

    /**
     * BASS_FILEPOS_BUFFERING: the percentage of the prebuffer still missing while the stream is
     * stalled, 0 otherwise.
     */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = stream(handle);
        if (s == null)
            return -1;
        if (mode != BASS_FILEPOS_BUFFERING) {
            fail(BASS_ERROR_ILLTYPE);
            return -1;
        }
        return s.buffering(System.nanoTime());
    }

    /**
     * Peak levels (0..1) of the PCM data that playback has reached, over the last length seconds.
     * BASS_LEVEL_STEREO gives left and right (a mono stream gives the same level twice),
     * otherwise one level.
     */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Stream s = stream(handle);
        if (s == null)
            return false;
        return s.level(levels, length, flags) ? ok() : fail(BASS_ERROR_NOPLAY);
    }

    private static class Sync {
        int handle;
        int type;
        SYNCPROC proc;
        Object user;
    }

    /**
     * One URL stream. Its download thread reads ahead of the play clock up to the net buffer;
     * its playback thread follows the play clock, which runs at the byte rate of the WAV header.
     */
    private static class Stream {

        final int handle;
        final String url;
        final int flags;
        final DOWNLOADPROC proc;
        final Object user;
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        volatile String meta;

        // From the WAV header.
        int chans;
        int byteRate;
        int blockAlign;
        long dataStart;
        long dataLength;

        // Sizes in bytes: the net buffer, the prebuffer needed to (re)start playing, one read.
        int capacity;
        int prebuffer;
        int chunk;
        // The last PCM read, indexed by data position modulo its length, for the levels.
        byte[] ring;

        // Guarded by this.
        HttpURLConnection connection;
        InputStream input;
        int state = BASS_ACTIVE_STOPPED;
        long basePos;           // play position when the play clock was last set
        long baseTime;          // System.nanoTime() at that moment
        long readPos;           // data bytes read so far
        long firstPos;          // data position of the first byte of the current connection
        long seekPos = -1;      // a position to re-open the file at
        int generation;         // counts seeks, so data of an older connection is dropped
        boolean eof;
        boolean stalled;        // playback stalled and has not resumed yet
        boolean freed;

        Stream(int handle, String url, int flags, DOWNLOADPROC proc, Object user) {
            this.handle = handle;
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
        }

        /**
         * Connects, asking for ICY metadata, and reads the WAV header. False if it is no 16-bit
         * PCM WAV.
         */
        boolean open() throws IOException {
            HttpURLConnection c = connect(0);
            InputStream in = new IcyInputStream(c.getInputStream(), c.getHeaderFieldInt("icy-metaint", 0));
            ByteBuffer riff = ByteBuffer.wrap(readFully(in, 12)).order(ByteOrder.LITTLE_ENDIAN);
            if (!"RIFF".equals(text(riff, 0)) || !"WAVE".equals(text(riff, 8))) {
                c.disconnect();
                return false;
            }
            long position = 12;
            long size = 0;
            String id = "";
            while (!id.equals("data")) {
                ByteBuffer head = ByteBuffer.wrap(readFully(in, 8)).order(ByteOrder.LITTLE_ENDIAN);
                id = text(head, 0);
                size = head.getInt(4) & 0xFFFFFFFFL;
                position += 8;
                if (id.equals("fmt ")) {
                    ByteBuffer fmt = ByteBuffer.wrap(readFully(in, (int) size)).order(ByteOrder.LITTLE_ENDIAN);
                    position += size;
                    if (fmt.getShort(0) == 1 && fmt.getShort(14) == 16) {
                        chans = fmt.getShort(2);
                        byteRate = fmt.getInt(8);
                        blockAlign = fmt.getShort(12);
                    }
                } else if (!id.equals("data")) {
                    readFully(in, (int) size);
                    position += size;
                }
            }
            if (byteRate == 0) {
                c.disconnect();
                return false;
            }
            dataStart = position;
            dataLength = size;
            capacity = (int) ((long) config.getOrDefault(BASS_CONFIG_NET_BUFFER, 5000) * byteRate / 1000) / blockAlign * blockAlign;
            prebuffer = byteRate / 2 / blockAlign * blockAlign; // half a second
            chunk = byteRate / 10 / blockAlign * blockAlign;
            ring = new byte[capacity + byteRate / blockAlign * blockAlign];
            connection = c;
            input = in;
            return true;
        }

        HttpURLConnection connect(long from) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setRequestProperty("Icy-MetaData", "1");
            if (from > 0)
                c.setRequestProperty("Range", "bytes=" + from + "-");
            return c;
        }

        static String text(ByteBuffer b, int index) {
            return new String(b.array(), index, 4, StandardCharsets.US_ASCII);
        }

        static byte[] readFully(InputStream in, int length) throws IOException {
            byte[] b = new byte[length];
            int done = 0;
            while (done < length) {
                int n = in.read(b, done, length - done);
                if (n < 0)
                    throw new EOFException();
                done += n;
            }
            return b;
        }

        /**
         * Removes the ICY metadata block that follows every metaint bytes of audio and keeps its
         * text; a new text fires the BASS_SYNC_META syncs.
         */
        class IcyInputStream extends FilterInputStream {

            final int metaint;
            int left;

            IcyInputStream(InputStream in, int metaint) {
                super(in);
                this.metaint = metaint;
                this.left = metaint;
            }

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (metaint == 0)
                    return in.read(b, off, len);
                if (left == 0) {
                    int length = in.read();
                    if (length < 0)
                        return -1;
                    String text = new String(readFully(in, length * 16), StandardCharsets.UTF_8).trim();
                    left = metaint;
                    if (length > 0 && !text.equals(meta)) {
                        meta = text;
                        fire(BASS_SYNC_META, 0);
                    }
                }
                int n = in.read(b, off, Math.min(len, left));
                if (n > 0)
                    left -= n;
                return n;
            }
        }

        /**
         * The play clock: where playback has got to, if the data were there.
         */
        long clock(long now) {
            return basePos + (now - baseTime) * byteRate / 1000000000L / blockAlign * blockAlign;
        }

        synchronized long position(long now) {
            return state == BASS_ACTIVE_PLAYING ? Math.min(readPos, clock(now)) : basePos;
        }

        /**
         * A playing stream whose play clock has caught up with the data read is stalled.
         */
        synchronized int state(long now) {
            if (state == BASS_ACTIVE_PLAYING && !eof && clock(now) >= readPos)
                return BASS_ACTIVE_STALLED;
            return state;
        }

        synchronized long buffering(long now) {
            if (state(now) != BASS_ACTIVE_STALLED)
                return 0;
            return 100 - Math.min(100, (readPos - position(now)) * 100 / prebuffer);
        }

        synchronized void play() {
            if (state == BASS_ACTIVE_PLAYING || state == BASS_ACTIVE_STALLED)
                return;
            state = (readPos - basePos >= prebuffer || eof) ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED;
            baseTime = System.nanoTime();
            stalled = false;
            notifyAll();
        }

        synchronized boolean pause() {
            if (state != BASS_ACTIVE_PLAYING && state != BASS_ACTIVE_STALLED)
                return false;
            basePos = position(System.nanoTime());
            state = BASS_ACTIVE_PAUSED;
            notifyAll();
            return true;
        }

        void stop() {
            synchronized (this) {
                basePos = position(System.nanoTime());
                state = BASS_ACTIVE_STOPPED;
                notifyAll();
            }
            if ((flags & BASS_STREAM_AUTOFREE) != 0)
                free();
        }

        void free() {
            HttpURLConnection c;
            synchronized (this) {
                freed = true;
                c = connection;
                connection = null;
                notifyAll();
            }
            streams.remove(handle);
            if (c != null)
                c.disconnect();
        }

        /**
         * Closes the connection and lets the download thread re-open the file at the position.
         */
        boolean setPosition(long pos) {
            if ((flags & BASS_STREAM_BLOCK) != 0)
                return fail(BASS_ERROR_NOTAVAIL);
            pos = pos / blockAlign * blockAlign;
            if (pos < 0 || pos >= dataLength)
                return fail(BASS_ERROR_POSITION);
            HttpURLConnection c;
            synchronized (this) {
                generation++;
                seekPos = pos;
                readPos = pos;
                basePos = pos;
                firstPos = pos;
                baseTime = System.nanoTime();
                eof = false;
                stalled = false;
                if (state == BASS_ACTIVE_PLAYING)
                    state = BASS_ACTIVE_STALLED;
                c = connection;
                connection = null;
                input = null;
                notifyAll();
            }
            if (c != null)
                c.disconnect();
            return ok();
        }

        synchronized boolean level(float[] levels, float length, int flags) {
            long now = System.nanoTime();
            if (state(now) != BASS_ACTIVE_PLAYING)
                return false;
            long end = position(now) / blockAlign * blockAlign;
            long start = end - (long) (length * byteRate) / blockAlign * blockAlign;
            start = Math.max(start, Math.max(firstPos, readPos - ring.length + blockAlign - 1) / blockAlign * blockAlign);
            float[] peak = new float[chans];
            for (long p = start; p < end; p += blockAlign) {
                for (int c = 0; c < chans; c++) {
                    int i = (int) ((p + 2 * c) % ring.length);
                    short sample = (short) ((ring[i] & 0xFF) | (ring[(i + 1) % ring.length] << 8));
                    peak[c] = Math.max(peak[c], Math.abs(sample) / 32768f);
                }
            }
            if ((flags & BASS_LEVEL_STEREO) != 0) {
                levels[0] = peak[0];
                levels[1] = peak[chans > 1 ? 1 : 0];
            } else {
                levels[0] = 0;
                for (float value : peak)
                    levels[0] = Math.max(levels[0], value);
            }
            return true;
        }

        synchronized void awaitPrebuffer() {
            try {
                while (!freed && !eof && readPos - basePos < prebuffer)
                    wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void fire(int type, int data) {
            for (Sync sync : syncs) {
                if (sync.type == type)
                    sync.proc.SYNCPROC(sync.handle, handle, data, sync.user);
            }
        }

        /**
         * Starts the two threads of the stream: the download and the playback.
         */
        void start() {
            Thread download = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }, "BASS download " + handle);
            Thread playback = new Thread(new Runnable() {
                @Override
                public void run() {
                    playback();
                }
            }, "BASS playback " + handle);
            download.setDaemon(true);
            playback.setDaemon(true);
            download.start();
            playback.start();
        }

        /**
         * Reads while the net buffer has room, and re-opens the file after a seek. ICY titles fire
         * BASS_SYNC_META and the end of the data fires BASS_SYNC_DOWNLOAD on this thread.
         */
        void download() {
            byte[] buffer = new byte[chunk];
            try {
                while (true) {
                    long from;
                    int current;
                    InputStream in;
                    synchronized (this) {
                        long ahead = readPos - position(System.nanoTime());
                        while (!freed && seekPos < 0 && (eof || ahead > capacity - chunk)) {
                            boolean draining = state == BASS_ACTIVE_PLAYING && !eof;
                            wait(draining ? (ahead - (capacity - chunk)) * 1000 / byteRate + 1 : 0);
                            ahead = readPos - position(System.nanoTime());
                        }
                        if (freed)
                            return;
                        from = seekPos;
                        current = generation;
                        in = input;
                    }
                    if (from >= 0)
                        reopen(from, current);
                    else
                        read(in, buffer, current);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Follows the play clock: STALLED becomes PLAYING once the prebuffer is there, PLAYING
         * becomes STALLED when the clock catches up with the data (both fire BASS_SYNC_STALL, with
         * data 0 and 1, after playback has started), and at the end of a finished download
         * BASS_SYNC_END fires.
         */
        void playback() {
            try {
                while (true) {
                    List<int[]> events = new ArrayList<>();
                    boolean end = false;
                    synchronized (this) {
                        if (freed)
                            return;
                        long now = System.nanoTime();
                        if (state == BASS_ACTIVE_PLAYING && !eof && clock(now) >= readPos) {
                            state = BASS_ACTIVE_STALLED;
                            basePos = readPos;
                            stalled = true;
                            events.add(new int[] {BASS_SYNC_STALL, 0});
                        }
                        if (state == BASS_ACTIVE_STALLED && (readPos - basePos >= prebuffer || eof)) {
                            state = BASS_ACTIVE_PLAYING;
                            baseTime = now;
                            if (stalled)
                                events.add(new int[] {BASS_SYNC_STALL, 1});
                            stalled = false;
                        }
                        if (events.isEmpty()) {
                            if (state == BASS_ACTIVE_PLAYING && eof && clock(now) >= readPos) {
                                end = true;
                            } else {
                                boolean playing = state == BASS_ACTIVE_PLAYING;
                                wait(playing ? Math.max(1, (readPos - clock(now)) * 1000 / byteRate) : 0);
                                continue;
                            }
                        }
                    }
                    for (int[] event : events)
                        fire(event[0], event[1]);
                    if (end) {
                        fire(BASS_SYNC_END, 0);
                        synchronized (this) {
                            basePos = readPos;
                            state = BASS_ACTIVE_STOPPED;
                        }
                        if ((flags & BASS_STREAM_AUTOFREE) != 0)
                            free();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        void reopen(long from, int current) {
            HttpURLConnection c = null;
            InputStream in = null;
            try {
                c = connect(dataStart + from);
                in = new IcyInputStream(c.getInputStream(), c.getHeaderFieldInt("icy-metaint", 0));
            } catch (IOException e) {
                in = null;
            }
            boolean installed;
            synchronized (this) {
                installed = !freed && current == generation;
                if (installed) {
                    seekPos = -1;
                    connection = c;
                    input = in;
                    eof = in == null;
                    notifyAll();
                }
            }
            if (!installed && c != null)
                c.disconnect();
            else if (installed && in == null)
                endOfDownload();
        }

        void read(InputStream in, byte[] buffer, int current) {
            int n;
            try {
                n = in.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                n = -1;
            }
            synchronized (this) {
                if (freed || current != generation)
                    return;
                if (n < 0) {
                    eof = true;
                } else {
                    for (int i = 0; i < n; i++)
                        ring[(int) ((readPos + i) % ring.length)] = buffer[i];
                    readPos += n;
                }
                notifyAll();
            }
            if (n < 0)
                endOfDownload();
            else if (proc != null)
                proc.DOWNLOADPROC(ByteBuffer.wrap(buffer, 0, n), n, user);
        }

        void endOfDownload() {
            fire(BASS_SYNC_DOWNLOAD, 0);
            if (proc != null)
                proc.DOWNLOADPROC(null, 0, user);
        }
    }
}
