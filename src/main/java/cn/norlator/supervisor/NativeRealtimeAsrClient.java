/*
 * Streams 16 kHz PCM16 audio to a realtime speech service on a loopback port and turns its replies
 * into TranscriptEvent messages. transcribe walks the chunk iterator and opens one ChannelSession
 * per session and channel pair on that pair's first audio chunk. Each session sends audio over its
 * WebSocket and cuts the stream into committed windows at trailing silence or at a quiet chunk
 * after a long run. It stamps each completed server event with the oldest committed window. The
 * caller thread writes audio while the WebSocket listener delivers events, sharing window state
 * under the session's monitor. After input ends, sessions finish under one overall deadline, and
 * any socket not yet closed is aborted.
 */
package cn.norlator.supervisor;

import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Maintains one ASR socket per capture channel. Audio windows are committed after trailing
 * silence, or at a quiet chunk once a window grows past the utterance limit.
 */
final class NativeRealtimeAsrClient {
    /**
     * Trailing silence needed to close a window; it is also sent to the server as its endpointing
     * setting.
     */
    private static final long SILENCE_COMMIT_MS = 400L;
    /**
     * Window length after which a cut is allowed at the next quiet chunk even without trailing
     * silence.
     */
    private static final long MAX_UTTERANCE_MS = 12_000L;
    /**
     * RMS level at or above which a chunk counts as speech for silence detection.
     */
    private static final int SPEECH_RMS_THRESHOLD = 240;
    // Energy below which a window longer than MAX_UTTERANCE_MS may be committed.
    private static final int SAFE_BOUNDARY_RMS_THRESHOLD = 800;
    /**
     * Minimum spacing between published partial captions.
     */
    private static final long PARTIAL_THROTTLE_NANOS = Duration.ofMillis(200).toNanos();
    private final HttpClient http;
    private final ObjectMapper json;
    private final int port;
    private final String apiKey;

    NativeRealtimeAsrClient(HttpClient http, ObjectMapper json, int port, String apiKey) {
        this.http = http;
        this.json = json;
        this.port = port;
        this.apiKey = apiKey;
    }

    /**
     * The timeout covers the whole call, including reading chunks; only what remains is left for
     * finalizing sessions.
     */
    void transcribe(Iterator<AudioChunk> chunks, Duration timeout, Consumer<TranscriptEvent> receiver)
            throws Exception {
        if (chunks == null || receiver == null) {
            throw new IllegalArgumentException("ASR stream is required");
        }
        long deadline = System.nanoTime() + timeout.toNanos();
        // Insertion order makes sessions finish in the order their channels first appeared.
        var channels = new LinkedHashMap<String, ChannelSession>();
        try {
            while (chunks.hasNext()) {
                var chunk = chunks.next();
                validate(chunk);
                // The newline separator keeps id pairs such as a/bc and ab/c apart.
                String key = chunk.getSessionId() + '\n' + chunk.getChannelId();
                var channel = channels.get(key);
                if (channel == null) {
                    // An end-of-stream marker for a channel that never sent audio opens no socket.
                    if (chunk.getEndOfStream()) {
                        continue;
                    }
                    channel = new ChannelSession(chunk, receiver);
                    channels.put(key, channel);
                }
                if (chunk.getEndOfStream()) {
                    channel.markEnded();
                } else {
                    channel.accept(chunk);
                }
                // Surfaces a failure recorded by the listener thread after every chunk, not only
                // at the end.
                channel.throwIfFailed();
            }
            for (var channel : channels.values()) {
                // For example, a 30 s timeout with 28 s spent streaming leaves 2 s shared by the
                // sessions in turn. Once that is gone, the remaining sessions are not finished.
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new IllegalStateException("streaming ASR timed out");
                }
                channel.finish(Duration.ofNanos(remaining));
            }
        } finally {
            // Runs on success and on failure; closeNow skips sessions whose socket already closed
            // and aborts the rest.
            channels.values().forEach(ChannelSession::closeNow);
        }
    }

    private static void validate(AudioChunk chunk) {
        if (chunk.getSessionId().isBlank() || chunk.getChannelId().isBlank()) {
            throw new IllegalArgumentException("ASR chunk identity is missing");
        }
        // End-of-stream markers are exempt from the rate check because they carry no audio.
        if (!chunk.getEndOfStream() && chunk.getSampleRateHz() != 16_000) {
            throw new IllegalArgumentException("native ASR requires 16 kHz PCM");
        }
        // Samples are two bytes each, so an odd byte count cannot be PCM16.
        if ((chunk.getPcmS16Le().size() & 1) != 0) {
            throw new IllegalArgumentException("PCM16 byte count is invalid");
        }
    }

    /**
     * Per-channel state. The caller thread calls accept, commit and finish, while the WebSocket
     * invokes the listener callbacks. Window offsets, the committed queue, pendingCommits and
     * failure are shared between the two and accessed under this object's monitor.
     */
    private final class ChannelSession implements WebSocket.Listener {
        private final String sessionId;
        private final String channelId;
        private final Consumer<TranscriptEvent> receiver;
        /**
         * Collects text frames until the last fragment of a message arrives.
         */
        private final StringBuilder fragmentedText = new StringBuilder();
        private final StringBuilder partialText = new StringBuilder();
        /**
         * Windows committed but not yet answered by a completed event, oldest first; completions
         * are matched to them in order.
         */
        private final ArrayDeque<Window> committed = new ArrayDeque<>();
        private final CompletableFuture<Void> closed = new CompletableFuture<>();
        /**
         * Wall-clock base added to the millisecond offsets below when stamping events.
         */
        private long originUnixMs;
        /**
         * Total audio sent on this socket, in ms.
         */
        private long audioCursorMs;
        /**
         * Offset of the open window's start, advanced by each commit.
         */
        private long windowStartMs;
        private long audioInWindowMs;
        /**
         * Window-relative position just after the latest voiced chunk.
         */
        private long lastVoiceMs;
        /**
         * Incremented per completed event, so partials carry the sequence of the final they
         * precede.
         */
        private long eventSequence;
        private boolean heardSpeech;
        private boolean ended;
        /**
         * Commits sent but not yet answered; finish waits for this to reach zero.
         */
        private int pendingCommits;
        private long lastPartialPublished;
        private WebSocket socket;
        private Throwable failure;

        ChannelSession(AudioChunk first, Consumer<TranscriptEvent> receiver) throws Exception {
            this.sessionId = first.getSessionId();
            this.channelId = first.getChannelId();
            this.receiver = receiver;
            // A missing or non-positive capture time falls back to the current wall clock.
            this.originUnixMs = first.getCapturedUnixMs() > 0
                    ? first.getCapturedUnixMs() : System.currentTimeMillis();
            try {
                // Connects to the loopback port with a bearer key and this session as listener; a
                // connection not ready within 5 s fails construction.
                socket = http.newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(5))
                        .header("Authorization", "Bearer " + apiKey)
                        .buildAsync(URI.create("ws://127.0.0.1:" + port + "/v1/realtime"), this)
                        .get(5, TimeUnit.SECONDS);
                var session = json.createObjectNode();
                session.put("sample_rate", 16_000);
                session.put("language", "auto");
                session.put("automatic_punctuation", true);
                session.put("word_timestamps", true);
                session.put("endpointing_ms", SILENCE_COMMIT_MS);
                var update = json.createObjectNode();
                update.put("type", "session.update");
                update.set("session", session);
                // The settings are sent and awaited before any audio, so the server knows the rate
                // and format first.
                socket.sendText(json.writeValueAsString(update), true).join();
            } catch (Exception startFailure) {
                // Aborts a socket that opened but could not be configured; if the connection
                // itself failed, socket is still null and nothing happens.
                closeNow();
                throw new IllegalStateException("failed to open native ASR socket", startFailure);
            }
        }

        void accept(AudioChunk chunk) {
            if (ended) {
                throw new IllegalStateException("audio arrived after end of stream");
            }
            var pcm = chunk.getPcmS16Le().asReadOnlyByteBuffer();
            int bytes = pcm.remaining();
            if (bytes == 0) {
                return;
            }
            // 16 000 samples per second × 2 bytes gives 32 000 bytes per second, so 3 200 bytes is
            // 100 ms. Tiny chunks round down to 0 and are counted as 1 ms.
            long chunkMs = Math.max(1, (bytes * 1_000L) / 32_000L);
            // rms reads a separate view, so pcm's position stays at the start for sendBinary.
            int energy = rms(pcm.asReadOnlyBuffer());
            boolean voiced = energy >= SPEECH_RMS_THRESHOLD;
            // join blocks until the frame is sent, so audio frames and later commit messages go
            // out in order.
            socket.sendBinary(pcm, true).join();
            // Under the lock the listener thread reads these with, so event stamps see both.
            synchronized (this) {
                audioCursorMs += chunkMs;
                audioInWindowMs += chunkMs;
            }
            if (voiced) {
                heardSpeech = true;
                lastVoiceMs = audioInWindowMs;
            }
            // For example, speech ending at 1 000 ms followed by four 100 ms quiet chunks reaches
            // 1 400 − 1 000 = 400 ms and commits.
            boolean silenceBoundary = heardSpeech
                    && audioInWindowMs - lastVoiceMs >= SILENCE_COMMIT_MS;
            // A long window is only cut at a quieter chunk, to avoid splitting words mid-speech.
            boolean safeLongBoundary = audioInWindowMs >= MAX_UTTERANCE_MS
                    && energy < SAFE_BOUNDARY_RMS_THRESHOLD;
            // A commit clears heardSpeech, so a long pause produces one commit until speech
            // resumes.
            if (silenceBoundary || safeLongBoundary) {
                commit();
            }
        }

        /**
         * Further audio for the channel is then rejected; flushing the last window happens in
         * finish.
         */
        void markEnded() {
            ended = true;
        }

        /**
         * Synchronized so the listener never sees a queued window without its pending count, or
         * window offsets mid-update.
         */
        synchronized void commit() {
            // Empty windows send nothing, so finish right after a boundary commit adds no extra
            // pending count.
            if (audioInWindowMs <= 0) {
                return;
            }
            // The window is queued before the commit message is sent, so a fast completed event
            // still finds it.
            committed.addLast(new Window(windowStartMs, windowStartMs + audioInWindowMs));
            pendingCommits++;
            var event = json.createObjectNode();
            event.put("type", "input_audio_buffer.commit");
            socket.sendText(event.toString(), true).join();
            // For example, a 1 400 ms window starting at 0 queues [0, 1400], and the next window
            // starts at 1 400.
            windowStartMs += audioInWindowMs;
            audioInWindowMs = 0;
            lastVoiceMs = 0;
            heardSpeech = false;
        }

        void finish(Duration timeout) throws Exception {
            // Flushes whatever audio is still in the open window.
            commit();
            long deadline = System.nanoTime() + timeout.toNanos();
            synchronized (this) {
                // Waits until every commit has a completed event or a failure is recorded; a socket
                // the server closed first can bring no more events.
                while (pendingCommits > 0 && failure == null) {
                    if (closed.isDone()) {
                        throw new IllegalStateException("native ASR closed before finalization");
                    }
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        throw new IllegalStateException("native ASR finalization timed out");
                    }
                    // timedWait releases the monitor, so handleCompleted, fail and onClose can
                    // take it and call notifyAll.
                    TimeUnit.NANOSECONDS.timedWait(this, remaining);
                }
            }
            // A recorded failure may be what ended the wait, so it is reported before a normal
            // close is attempted.
            throwIfFailed();
            // A close not completed within 2 s makes join throw.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "done")
                    .orTimeout(2, TimeUnit.SECONDS)
                    .join();
        }

        synchronized void throwIfFailed() {
            if (failure != null) {
                throw new IllegalStateException("native streaming ASR failed", failure);
            }
        }

        @Override public void onOpen(WebSocket webSocket) {
            // Requests messages one at a time; onText asks for the next only after handling the
            // current one.
            webSocket.request(1);
        }

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            fragmentedText.append(data);
            if (last) {
                String event = fragmentedText.toString();
                fragmentedText.setLength(0);
                // Only complete messages are parsed, so JSON split across frames is never read
                // half-way.
                handleEvent(event);
            }
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        private void handleEvent(String raw) {
            try {
                JsonNode event = json.readTree(raw);
                String kind = event.path("type").asText();
                // Dispatch is by type suffix; other event types are ignored.
                if (kind.endsWith(".delta")) {
                    handleDelta(event.path("delta").asText(""));
                } else if (kind.endsWith(".completed")) {
                    handleCompleted(event);
                } else if ("error".equals(kind)) {
                    fail(new IllegalStateException(event.path("message").asText("native ASR error")));
                }
            } catch (Exception parseFailure) {
                // Malformed JSON becomes the session failure instead of being thrown on the
                // listener thread.
                fail(parseFailure);
            }
        }

        private void handleDelta(String delta) {
            if (delta.isEmpty()) {
                return;
            }
            // Deltas accumulate, so the published text is the whole hypothesis since the last
            // final.
            partialText.append(delta);
            long now = System.nanoTime();
            // The live event carries the whole in-progress hypothesis, so a skipped publish just
            // means the caption refreshes from the next delta; state and the final stay exact.
            if (now - lastPartialPublished < PARTIAL_THROTTLE_NANOS) {
                return;
            }
            lastPartialPublished = now;
            Window window;
            synchronized (this) {
                // A partial belongs to the oldest window still awaiting its final; with none
                // pending, the open window is used.
                window = committed.peekFirst();
                if (window == null) {
                    window = new Window(windowStartMs, windowStartMs + audioInWindowMs);
                }
            }
            // Confidence is fixed at 1.0 for partials and finals alike.
            receiver.accept(event(partialText.toString(), false, window, 1.0f));
        }

        private void handleCompleted(JsonNode event) {
            String text = event.path("transcript").asText("").strip();
            Window window;
            synchronized (this) {
                // Each completed event consumes one committed window in order; with none queued,
                // it spans from the open window's start to all audio sent.
                window = committed.pollFirst();
                if (window == null) {
                    window = new Window(windowStartMs, audioCursorMs);
                }
            }
            // A blank transcript publishes nothing but still consumes its window and its pending
            // count.
            if (!text.isBlank()) {
                receiver.accept(event(text, true, wordWindow(event.path("words"), window), 1.0f));
            }
            // Clears the hypothesis so the next window's captions start fresh.
            partialText.setLength(0);
            eventSequence += 1;
            // Counted down only once the final is delivered, so finish() cannot return before it.
            synchronized (this) {
                if (pendingCommits > 0) {
                    pendingCommits--;
                }
                notifyAll();
            }
        }

        private Window wordWindow(JsonNode words, Window fallback) {
            long[] resolved = resolveWordWindow(words, fallback.startMs(), fallback.endMs());
            return new Window(resolved[0], resolved[1]);
        }

        /**
         * Offsets are relative to originUnixMs; for example, origin 1 000 000 and window [1 400, 2
         * 600] give 1 001 400 to 1 002 600.
         */
        private TranscriptEvent event(String text, boolean complete, Window window, float confidence) {
            return TranscriptEvent.newBuilder()
                    .setSessionId(sessionId)
                    .setChannelId(channelId)
                    .setSequence(eventSequence)
                    .setText(text)
                    .setIsFinal(complete)
                    .setStartedUnixMs(originUnixMs + window.startMs())
                    .setEndedUnixMs(originUnixMs + window.endMs())
                    .setConfidence(confidence)
                    .build();
        }

        /**
         * Keeps only the first failure; notifyAll wakes finish so it stops waiting.
         */
        private synchronized void fail(Throwable problem) {
            if (failure == null) {
                failure = problem;
            }
            notifyAll();
        }

        @Override public void onError(WebSocket webSocket, Throwable error) {
            fail(error);
            // Completing closed here also keeps closeNow from aborting a socket that already
            // errored.
            closed.completeExceptionally(error);
        }

        @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Wakes finish, which then sees closed done and throws if commits are still
            // unanswered.
            closed.complete(null);
            synchronized (this) {
                notifyAll();
            }
            return CompletableFuture.completedFuture(null);
        }

        void closeNow() {
            if (socket != null && !closed.isDone()) {
                socket.abort();
            }
        }
    }

    /**
     * Root mean square of little-endian signed 16-bit samples; a buffer without one full sample
     * yields 0.
     */
    private static int rms(ByteBuffer bytes) {
        // order() changes this buffer's byte order, which is why the caller passes a separate
        // view.
        var samples = bytes.order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        int count = 0;
        while (samples.remaining() >= 2) {
            int value = samples.getShort();
            sum += (long) value * value;
            count++;
        }
        return count == 0 ? 0 : (int) Math.sqrt((double) sum / count);
    }

    /**
     * Maps provider word offsets onto the absolute capture window. Offsets starting well before
     * the window start are treated as relative to the commit and shifted by it.
     */
    static long[] resolveWordWindow(JsonNode words, long fallbackStartMs, long fallbackEndMs) {
        if (!words.isArray() || words.isEmpty()) {
            return new long[] { fallbackStartMs, fallbackEndMs };
        }
        JsonNode first = words.get(0);
        JsonNode last = words.get(words.size() - 1);
        // Provider times are in seconds; they are converted to ms, and negative starts clamp to 0.
        long rawStart = Math.max(0L, Math.round(first.path("start").asDouble() * 1_000.0));
        // The end never precedes the start.
        long rawEnd = Math.max(rawStart, Math.round(last.path("end").asDouble() * 1_000.0));
        final long clockSkewToleranceMs = 250L;
        // For example, with fallback [30 000, 32 000] and the first word at 0.5 s, 500 + 250 < 30
        // 000, so the offset is 30 000 and the start is 30 500. A raw start of 29 900 is within
        // tolerance, taken as absolute, and clamped to 30 000.
        boolean relativeToCommit = rawStart + clockSkewToleranceMs < fallbackStartMs;
        long offset = relativeToCommit ? fallbackStartMs : 0L;
        // The start never falls before the window start, and the end never before the start.
        long start = Math.max(fallbackStartMs, offset + rawStart);
        long end = Math.max(start, offset + rawEnd);
        return new long[] { start, end };
    }

    /**
     * Start and end in ms relative to originUnixMs.
     */
    private record Window(long startMs, long endMs) {
    }
}
