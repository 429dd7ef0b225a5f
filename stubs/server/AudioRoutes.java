/*
 * Part of the stand-in for the radio's backend (see RadioServer): the audio routes.
 * /live/<channel>      an endless 16-bit PCM WAV stream with ICY titles, a tone per song, the songs of
 *                      data/playlist.txt (or of data/playlist-<channel>.txt, where there is one) taken
 *                      in turn by the wall clock (channel n is n songs ahead);
 * /metadata/<channel>  the song now on that channel, as {"result":{"artist":"...","title":"..."}};
 *                      a name that the song lacks is sent by neither route;
 * /podcast/<name>.wav  the episodes of data/episodes.txt as finite WAV files, honouring byte ranges.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudioRoutes {

    static final int RATE = 8000;                   // samples per second
    static final int CHANNELS = 2;
    static final int BLOCK_ALIGN = CHANNELS * 2;    // 16-bit samples
    static final int BYTE_RATE = RATE * BLOCK_ALIGN;
    static final int META_INT = 16000;              // ICY metadata every half second of audio
    static final int HEADER_LENGTH = 44;

    /**
     * A song of the playlist or a podcast episode: its names, its length and its tone.
     */
    static class Track {
        String artist;
        String title;
        long samples;
        double frequency;
    }

    /**
     * Registers the audio routes on the server; the data files are read from dataDir.
     */
    public static void register(HttpServer server, final Path dataDir) {
        final Map<String, Track> episodes = new LinkedHashMap<>();
        for (Track episode : read(dataDir.resolve("episodes.txt")))
            episodes.put(episode.artist, episode);

        server.createContext("/live/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String channel = exchange.getRequestURI().getPath().substring("/live/".length());
                final List<Track> playlist = playlist(dataDir, channel);
                final long[] starts = starts(playlist);
                final boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                if (icy)
                    exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INT));
                exchange.sendResponseHeaders(200, 0);
                spawn(new Runnable() {
                    @Override
                    public void run() {
                        streamLive(exchange, playlist, starts, channel, icy);
                    }
                });
            }
        });

        server.createContext("/metadata/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String channel = exchange.getRequestURI().getPath().substring("/metadata/".length());
                List<Track> playlist = playlist(dataDir, channel);
                long now = System.currentTimeMillis() * RATE / 1000;
                Track song = playlist.get(songIndex(starts(playlist), channel, now));
                List<String> fields = new ArrayList<>();
                if (!song.artist.isEmpty())
                    fields.add("\"artist\":" + RadioServer.quote(song.artist));
                if (!song.title.isEmpty())
                    fields.add("\"title\":" + RadioServer.quote(song.title));
                RadioServer.send(exchange, 200, "application/json", "{\"result\":{" + String.join(",", fields) + "}}");
            }
        });

        server.createContext("/podcast/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/podcast/".length());
                final Track episode = name.endsWith(".wav") ? episodes.get(name.substring(0, name.length() - 4)) : null;
                if (episode == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                long total = HEADER_LENGTH + episode.samples * BLOCK_ALIGN;
                long from = 0;
                long to = total - 1;
                int status = 200;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] bounds = range.substring("bytes=".length()).split("-", 2);
                    from = Long.parseLong(bounds[0].trim());
                    if (!bounds[1].trim().isEmpty())
                        to = Math.min(to, Long.parseLong(bounds[1].trim()));
                    if (from >= total) {
                        exchange.getResponseHeaders().add("Content-Range", "bytes */" + total);
                        exchange.sendResponseHeaders(416, -1);
                        exchange.close();
                        return;
                    }
                    status = 206;
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + total);
                }
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                exchange.sendResponseHeaders(status, to - from + 1);
                final long first = from;
                final long last = to;
                spawn(new Runnable() {
                    @Override
                    public void run() {
                        streamEpisode(exchange, episode, first, last);
                    }
                });
            }
        });
    }

    /**
     * Reads "artist|title|seconds" lines ("name|title|seconds" for episodes); # starts a comment.
     */
    static List<Track> read(Path file) {
        List<Track> tracks = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\\|");
                Track track = new Track();
                track.artist = fields[0];
                track.title = fields[1];
                track.samples = Long.parseLong(fields[2].trim()) * RATE;
                // a note between 220 Hz and 880 Hz, picked by the names
                track.frequency = 220 * Math.pow(2, ((fields[0] + "|" + fields[1]).hashCode() & 0x7FFFFFFF) % 24 / 12.0);
                tracks.add(track);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tracks;
    }

    /**
     * The songs of a channel: data/playlist-<channel>.txt if there is one, else data/playlist.txt.
     */
    static List<Track> playlist(Path dataDir, String channel) {
        Path own = dataDir.resolve("playlist-" + channel + ".txt");
        boolean hasOwn = channel.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(own);
        return read(hasOwn ? own : dataDir.resolve("playlist.txt"));
    }

    /**
     * starts[i]: the sample at which song i begins within one turn of the playlist.
     */
    static long[] starts(List<Track> playlist) {
        long[] starts = new long[playlist.size() + 1];
        for (int i = 0; i < playlist.size(); i++)
            starts[i + 1] = starts[i] + playlist.get(i).samples;
        return starts;
    }

    /**
     * The number of a channel: the digits its id ends with (radio1 is 1), else a hash of the id.
     */
    static int channelNumber(String channel) {
        int i = channel.length();
        while (i > 0 && Character.isDigit(channel.charAt(i - 1)))
            i--;
        if (i < channel.length())
            return Integer.parseInt(channel.substring(i));
        return channel.hashCode() & 0x7FFFFFFF;
    }

    /**
     * The sample within one turn of the playlist that a channel plays at a time (in samples since
     * the epoch): channel n is n songs ahead.
     */
    static long turnSample(long[] starts, String channel, long time) {
        int songs = starts.length - 1;
        return Math.floorMod(time + starts[channelNumber(channel) % songs], starts[songs]);
    }

    static int songIndex(long[] starts, String channel, long time) {
        long sample = turnSample(starts, channel, time);
        int i = 0;
        while (starts[i + 1] <= sample)
            i++;
        return i;
    }

    /**
     * Sends the WAV header, then one tenth of a second of audio at a time with the wall clock,
     * starting one second in the past so that a listener gets a second at once. With icy, a
     * metadata block follows every META_INT bytes: the title of the song then playing when it
     * changed, else an empty block.
     */
    static void streamLive(HttpExchange exchange, List<Track> playlist, long[] starts, String channel, boolean icy) {
        try (OutputStream out = exchange.getResponseBody()) {
            long time = System.currentTimeMillis() * RATE / 1000 - RATE;
            byte[] data = header(Integer.MAX_VALUE - 36);
            int left = META_INT;
            String sent = null;
            while (true) {
                int off = 0;
                while (off < data.length) {
                    int n = icy ? Math.min(left, data.length - off) : data.length - off;
                    out.write(data, off, n);
                    off += n;
                    left -= n;
                    if (icy && left == 0) {
                        Track song = playlist.get(songIndex(starts, channel, time));
                        String title = song.artist.isEmpty() || song.title.isEmpty() ? song.artist + song.title
                                : song.artist + " - " + song.title;
                        out.write(metadata(title.equals(sent) ? "" : "StreamTitle='" + title + "';"));
                        sent = title;
                        left = META_INT;
                    }
                }
                out.flush();
                long wait = (time - System.currentTimeMillis() * RATE / 1000) * 1000 / RATE;
                if (wait > 0)
                    Thread.sleep(wait);
                data = new byte[RATE / 10 * BLOCK_ALIGN];
                for (int i = 0; i < RATE / 10; i++) {
                    int song = songIndex(starts, channel, time + i);
                    frame(playlist.get(song), turnSample(starts, channel, time + i) - starts[song], data, i * BLOCK_ALIGN);
                }
                time += RATE / 10;
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            exchange.close();
        }
    }

    /**
     * Sends the bytes first..last of an episode's WAV file.
     */
    static void streamEpisode(HttpExchange exchange, Track episode, long first, long last) {
        byte[] header = header(episode.samples * BLOCK_ALIGN);
        try (OutputStream out = exchange.getResponseBody()) {
            long position = first;
            while (position <= last) {
                if (position < HEADER_LENGTH) {
                    int n = (int) Math.min(HEADER_LENGTH, last + 1) - (int) position;
                    out.write(header, (int) position, n);
                    position += n;
                } else {
                    long sample = (position - HEADER_LENGTH) / BLOCK_ALIGN;
                    int skip = (int) ((position - HEADER_LENGTH) % BLOCK_ALIGN);
                    byte[] data = new byte[RATE / 10 * BLOCK_ALIGN];
                    for (int i = 0; i < RATE / 10; i++)
                        frame(episode, sample + i, data, i * BLOCK_ALIGN);
                    int n = (int) Math.min(data.length - skip, last + 1 - position);
                    out.write(data, skip, n);
                    position += n;
                }
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            exchange.close();
        }
    }

    /**
     * One stereo frame of a track's tone, at a sample within the track: the loudness beats twice
     * a second, the right side half a beat after the left.
     */
    static void frame(Track track, long sample, byte[] out, int off) {
        double seconds = (double) sample / RATE;
        double tone = Math.sin(2 * Math.PI * track.frequency * seconds);
        short left = (short) (32767 * tone * (0.2 + 0.6 * Math.abs(Math.sin(2 * Math.PI * seconds))));
        short right = (short) (32767 * tone * (0.2 + 0.6 * Math.abs(Math.cos(2 * Math.PI * seconds))));
        ByteBuffer.wrap(out, off, BLOCK_ALIGN).order(ByteOrder.LITTLE_ENDIAN).putShort(left).putShort(right);
    }

    /**
     * A 44-byte header of a 16-bit PCM WAV file with that many data bytes.
     */
    static byte[] header(long dataLength) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLength));
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) CHANNELS);
        b.putInt(RATE).putInt(BYTE_RATE).putShort((short) BLOCK_ALIGN).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        return b.array();
    }

    /**
     * An ICY metadata block: its length in 16-byte units, then the text padded with zeros.
     */
    static byte[] metadata(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
        block[0] = (byte) ((bytes.length + 15) / 16);
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    /**
     * Streams run on their own daemon threads, so that an endless stream holds none of the
     * server's threads.
     */
    static void spawn(Runnable runnable) {
        Thread thread = new Thread(runnable, "audio stream");
        thread.setDaemon(true);
        thread.start();
    }
}
