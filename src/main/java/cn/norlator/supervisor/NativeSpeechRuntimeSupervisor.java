/*
 * Launches a local speech server as a child process bound to loopback and sends it transcription
 * and translation requests over HTTP, authenticated by a random bearer key made fresh on each
 * start. start checks the model files, ends orphaned copies of the executable, takes a file lock
 * beside it, picks a port, key and device, launches the child with a stripped environment and
 * polls /health until it answers; the resulting state records which models are loaded. The public
 * request methods call ensureStarted first, so the first request launches the runtime.
 * Translations go one at a time through a static semaphore, and stop, also run by close, clears
 * the process, port, key and lease together.
 */
package cn.norlator.supervisor;

import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The process, port, apiKey and lease fields are written under this object's lock by start and
 * stop; state and deviceState are volatile so the unsynchronized getters see the latest values.
 */
public final class NativeSpeechRuntimeSupervisor implements AutoCloseable {
    private final NativeSpeechRuntimeConfig config;
    private final SecureRandom random;
    private final ObjectMapper json = new ObjectMapper();
    private final MixedLanguageTranslationGuard translationGuard = new MixedLanguageTranslationGuard();
    /**
     * Shared by health polls, translation, file transcription and the realtime client; only
     * connecting is capped here, and each request sets its own timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build();
    private volatile NativeSpeechRuntimeState state = NativeSpeechRuntimeState.STOPPED;
    private volatile NativeSpeechDeviceState deviceState = NativeSpeechDeviceState.UNAVAILABLE;
    /**
     * process, port and apiKey are set by start and reset to null and zero by stop; baseUri and
     * the request headers read them.
     */
    private Process process;
    private int port;
    private String apiKey;
    /**
     * One fair permit shared by every instance in the JVM, so at most one translation runs at a
     * time and waiters are served in arrival order.
     */
    private static final Semaphore LOCAL_MODEL_TASK = new Semaphore(1, true);
    /**
     * Checked after terminology substitution, so replacements that lengthen the text count toward
     * the limit.
     */
    private static final int MAX_TRANSLATION_CHARS = 8_000;
    
    /**
     * Non-null only from acquireExclusiveLease until releaseLease, that is, while a start attempt
     * or a running child owns the lock file.
     */
    private FileChannel leaseChannel;
    private FileLock lease;
    public NativeSpeechRuntimeSupervisor() {
        this(NativeSpeechRuntimeConfig.defaults(), new SecureRandom());
    }

    /**
     * The random source drives both the API key and the multipart boundary in transcribeFile.
     */
    NativeSpeechRuntimeSupervisor(NativeSpeechRuntimeConfig config, SecureRandom random) {
        this.config = config;
        this.random = random;
    }

    public NativeSpeechRuntimeState state() {
        return state;
    }

    /** Reports the device mode of the running native runtime. */
    public NativeSpeechDeviceState deviceState() {
        return deviceState;
    }

    /**
     * STARTING, FAILED and MODEL_MISSING all count as not running, as does any READY state whose
     * process has died.
     */
    public synchronized boolean isRunning() {
        return process != null
            && process.isAlive()
            && (state == NativeSpeechRuntimeState.READY
                || state == NativeSpeechRuntimeState.READY_ASR_ONLY
                || state == NativeSpeechRuntimeState.READY_TRANSLATION_ONLY);
    }

    public synchronized boolean translationAvailable() {
        return isRunning() && (state == NativeSpeechRuntimeState.READY
            || state == NativeSpeechRuntimeState.READY_TRANSLATION_ONLY);
    }

    /**
     * Returns at once if already running; otherwise stop(1 s) first clears any dead child and held
     * lease. Any failure after the lease is taken releases it and leaves the state FAILED.
     */
    public synchronized void start() throws Exception {
        if (isRunning()) {
            return;
        }
        stop(Duration.ofSeconds(1));
        boolean hasAsr = Files.isRegularFile(config.asrModel());
        boolean hasTranslation = !Boolean.getBoolean("academic.native.speech.disableTranslation")
            && Files.isRegularFile(config.translationModel());
        // Needs the executable plus at least one model; for example, with the executable and only
        // the ASR model present, start goes on and ends in READY_ASR_ONLY.
        if (!Files.isRegularFile(config.executable()) || !(hasAsr || hasTranslation)) {
            state = NativeSpeechRuntimeState.MODEL_MISSING;
            throw new IllegalStateException("本地转写和翻译模型均未就绪");
        }
        // Runs before the lease is taken, so if it throws because a live instance owns a matching
        // process, nothing needs releasing.
        stopOrphanedManagedProcesses();
        acquireExclusiveLease();
        state = NativeSpeechRuntimeState.STARTING;
        String requested;
        try {
            // The OS picks a free loopback port here; the child is told to bind it through --port.
            port = reserveLoopbackPort();
            apiKey = newApiKey();
            requested = configuredDevice(
                System.getProperty("academic.native.speech.device", "auto"));
        } catch (Exception failure) {
            // The lease is already held, so a failed probe or an invalid device releases it too.
            releaseLease();
            state = NativeSpeechRuntimeState.FAILED;
            throw failure;
        }
        // Only an explicit "cpu" setting gives CPU_FALLBACK; in auto mode a CPU result is refused.
        // Example: auto with 2048 MB free reported by nvidia-smi gives "cpu", so start throws.
        String device = "auto".equals(requested) ? detectedDevice() : requested;
        if ("auto".equals(requested) && "cpu".equals(device)) {
            releaseLease();
            state = NativeSpeechRuntimeState.FAILED;
            deviceState = NativeSpeechDeviceState.UNAVAILABLE;
            throw new IllegalStateException("未找到满足要求的显卡资源；为避免卡顿，不会自动改用 CPU");
        }
        deviceState = device.startsWith("cuda")
            ? NativeSpeechDeviceState.GPU
            : NativeSpeechDeviceState.CPU_FALLBACK;
        // The host matches baseUri, so the server is reachable only on loopback.
        ArrayList<String> command = new ArrayList<>(List.of(
            config.executable().toString(), "serve",
            "--host", "127.0.0.1",
            "--port", Integer.toString(port),
            "--threads", "4",
            "--max-upload-mb", "1024",
            "--read-timeout", "120",
            "--write-timeout", "120",
            "--no-ui",
            "--device", device));
        if (hasAsr) {
            command.addAll(List.of("--asr-model", config.asrModel().toString()));
        }
        // One translation context with a 1024-token window and at most 256 new tokens per request.
        if (hasTranslation) {
            command.addAll(List.of(
                "--nmt-model", config.translationModel().toString(),
                "--nmt.pool.contexts", "1",
                "--nmt.model.n_ctx", "1024",
                "--nmt.generation.max_new_tokens", "256"));
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        // Same directory that holds the lock file.
        builder.directory(config.executable().getParent().toFile());
        builder.redirectErrorStream(true);
        // The child inherits only SystemRoot, TEMP and TMP; the key travels in an environment
        // variable rather than on the command line.
        replaceWithMinimalEnvironment(builder.environment());
        builder.environment().put("NEMO_SPEECH_HTTP_API_KEY", apiKey);
        try {
            process = builder.start();
            // Output is read and discarded from the start so the child cannot block on a full pipe
            // while the health poll runs.
            drainOutput(process);
            awaitReady(config.startupTimeout());
            // Both models give READY, translation alone READY_TRANSLATION_ONLY, and ASR alone
            // READY_ASR_ONLY.
            state = hasAsr && hasTranslation ? NativeSpeechRuntimeState.READY
                : hasTranslation ? NativeSpeechRuntimeState.READY_TRANSLATION_ONLY
                : NativeSpeechRuntimeState.READY_ASR_ONLY;
        } catch (Exception failure) {
            // stop kills the child and releases the lease, then sets STOPPED, which the next line
            // overwrites with FAILED.
            stop(Duration.ofSeconds(2));
            state = NativeSpeechRuntimeState.FAILED;
            deviceState = NativeSpeechDeviceState.UNAVAILABLE;
            throw failure;
        }
    }

    /**
     * Starts the runtime if needed, refuses when only translation is loaded, and hands the chunk
     * stream to the realtime client with this start's port and key.
     */
    public void transcribeAudio(
        Iterator<AudioChunk> chunks,
        Duration timeout,
        Consumer<TranscriptEvent> receiver
    ) throws Exception {
        ensureStarted();
        if (state == NativeSpeechRuntimeState.READY_TRANSLATION_ONLY) {
            throw new IllegalStateException("本地转写模型尚未就绪");
        }
        new NativeRealtimeAsrClient(http, json, port, apiKey)
            .transcribe(chunks, timeout, receiver);
    }

    public String translateEnglishToChinese(String text, Duration timeout) throws Exception {
        return translateEnglishToChinese(text, Map.of(), timeout);
    }

    /**
     * Steps run in order: strip, substitute terms, check length, wait for the permit, check
     * interruption, prepare with the guard, ensure started, POST, parse, reject empty or echoed
     * output, restore, normalize. The permit is released in finally whatever fails after it is
     * acquired.
     */
    public String translateEnglishToChinese(
            String text,
            Map<String, String> terms,
            Duration timeout) throws Exception {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("translation input is blank");
        }
        String protectedText = applyTerminology(text.strip(), terms);
        if (protectedText.length() > MAX_TRANSLATION_CHARS) {
            throw new IllegalArgumentException("translation input is too long");
        }
        // The permit wait is clamped to 1–5000 ms: a 30 s timeout waits at most 5 s, and a zero
        // timeout still waits 1 ms.
        long wait = Math.max(1L, Math.min(5_000L, timeout.toMillis()));
        if (!LOCAL_MODEL_TASK.tryAcquire(wait, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("另一个本地模型任务正在运行，请稍后重试");
        }
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("本地翻译已取消");
            }
            MixedLanguageTranslationGuard.Prepared prepared =
                    translationGuard.prepare(protectedText);
            // Runs while holding the permit, so a first translation can spend the whole startup
            // timeout inside it.
            ensureStarted();
            if (!translationAvailable()) {
                throw new IllegalStateException("本地翻译模型尚未就绪");
            }
            ObjectNode body = json.createObjectNode();
            body.put("input", prepared.modelInput());
            body.put("source_language", "en");
            body.put("target_language", "zh-CN");
            HttpRequest request = HttpRequest.newBuilder(baseUri().resolve("/v1/translations"))
                .timeout(timeout)
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                    json.writeValueAsString(body), StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> response = http.send(
                request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new IllegalStateException("本地翻译请求失败：HTTP " + response.statusCode());
            }
            // The expected shape is translations[0].text; a missing array or field yields "" and
            // is rejected below.
            JsonNode results = json.readTree(response.body()).path("translations");
            String translated = results.isArray() && !results.isEmpty()
                ? results.get(0).path("text").asText("").strip()
                : "";
            // Output equal to the input, ignoring case, is treated as untranslated.
            if (translated.isBlank() || translated.equalsIgnoreCase(prepared.modelInput())) {
                throw new IllegalStateException("本地翻译没有返回有效中文");
            }
            String restored = translationGuard.restore(prepared, translated);
            // The normalizer compares against the term-substituted text, not the caller's
            // original.
            return FinanceTranslationNormalizer.normalize(protectedText, restored).text();
        } finally {
            LOCAL_MODEL_TASK.release();
        }
    }

    /** 按词长降序替换，避免短词先命中长词中的片段。 */
    static String applyTerminology(String text, Map<String, String> terms) {
        String translated = text;
        if (terms == null || terms.isEmpty()) {
            return translated;
        }
        // Entries with a null or blank key or value are dropped before sorting by key length,
        // longest first.
        List<Map.Entry<String, String>> orderedTerms = terms.entrySet().stream()
            .filter(entry -> entry.getKey() != null && !entry.getKey().isBlank()
                && entry.getValue() != null && !entry.getValue().isBlank())
            .sorted((left, right) -> Integer.compare(
                right.getKey().length(), left.getKey().length()))
            .toList();
        for (Map.Entry<String, String> entry : orderedTerms) {
            // Case-insensitive whole-token match, with no letter or digit on either side. Example:
            // "rate" matches in "the Rate is" but not in "rates" or "accurate". Each pass works on
            // the previous result, so a shorter term can match text inserted by a longer one.
            translated = translated.replaceAll(
                "(?i)(?<![\\p{L}\\p{N}])"
                    + Pattern.quote(entry.getKey())
                    + "(?![\\p{L}\\p{N}])",
                Matcher.quoteReplacement(entry.getValue()));
        }
        return translated;
    }

    /**
     * The path is made absolute and checked before the runtime is started, so a missing file never
     * triggers a launch.
     */
    public List<NativeTranscriptPart> transcribeFile(Path input, Duration timeout) throws Exception {
        Path source = input.toAbsolutePath().normalize();
        if (!Files.isRegularFile(source)) {
            throw new IllegalArgumentException("audio input does not exist");
        }
        ensureStarted();
        if (state == NativeSpeechRuntimeState.READY_TRANSLATION_ONLY) {
            throw new IllegalStateException("本地转写模型尚未就绪");
        }
        // A random boundary per request makes a clash with bytes in the audio file unlikely.
        String boundary = "NorlaTor" + Long.toUnsignedString(random.nextLong());
        // The file part is always labelled input.wav with type audio/wav, whatever the real file
        // is; language=auto and response_format=verbose_json follow it.
        byte[] prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
            + "filename=\"input.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII);
        byte[] suffix = ("\r\n--" + boundary
            + "\r\nContent-Disposition: form-data; name=\"language\"\r\n\r\nauto"
            + "\r\n--" + boundary
            + "\r\nContent-Disposition: form-data; name=\"response_format\"\r\n\r\nverbose_json"
            + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        // The file is streamed from disk between the two fixed byte arrays rather than read into
        // memory.
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.concat(
            HttpRequest.BodyPublishers.ofByteArray(prefix),
            HttpRequest.BodyPublishers.ofFile(source),
            HttpRequest.BodyPublishers.ofByteArray(suffix));
        HttpRequest request = HttpRequest.newBuilder(baseUri().resolve("/v1/audio/transcriptions"))
            .timeout(timeout)
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(body)
            .build();
        HttpResponse<String> response = http.send(
            request,
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IllegalStateException("本地录音转写失败：HTTP " + response.statusCode());
        }
        return transcriptParts(json.readTree(response.body()));
    }

    /**
     * Word timings in seconds become rounded milliseconds, grouped into parts. A part closes at a
     * word ending in sentence punctuation once it spans at least 1.5 s, or at any word once it
     * spans 20 s. Confidence is the mean per part, with a missing value counted as 1.0.
     */
    static List<NativeTranscriptPart> transcriptParts(JsonNode payload) {
        JsonNode words = payload.path("words");
        if (words.isArray() && !words.isEmpty()) {
            ArrayList<NativeTranscriptPart> parts = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            long start = -1L;
            long end = 0L;
            double confidence = 0.0;
            int count = 0;
            for (JsonNode word : words) {
                String value = word.path("word").asText("").strip();
                if (value.isEmpty()) {
                    continue;
                }
                // Negative start times are clamped to 0, and the end is held at or after the
                // start.
                long wordStart = Math.max(0L, Math.round(word.path("start").asDouble() * 1000.0));
                long wordEnd = Math.max(wordStart, Math.round(word.path("end").asDouble() * 1000.0));
                if (start < 0) {
                    start = wordStart;
                }
                appendWord(text, value);
                end = wordEnd;
                confidence += word.path("confidence").asDouble(1.0);
                count++;
                // Example: "Hello" 0.0–0.4 s then "world." 0.5–1.0 s spans only 1000 ms, so no
                // split here; the final flush emits one part from 0 to 1000.
                boolean sentenceEnd = value.matches(".*[.!?。！？]$") && end - start >= 1_500L;
                if (sentenceEnd || end - start >= 20_000L) {
                    parts.add(new NativeTranscriptPart(
                        text.toString(), start, end, confidence / count));
                    text.setLength(0);
                    start = -1L;
                    confidence = 0.0;
                    count = 0;
                }
            }
            // Words left after the last split form a closing part; count is at least 1 here
            // because text is non-empty.
            if (!text.isEmpty()) {
                parts.add(new NativeTranscriptPart(
                    text.toString(), start, end, confidence / count));
            }
            return List.copyOf(parts);
        }
        // Without usable words, the whole text becomes one part from 0 to the reported duration,
        // at confidence 1.0.
        String text = payload.path("text").asText("").strip();
        if (text.isBlank()) {
            return List.of();
        }
        long end = Math.max(0L, Math.round(payload.path("duration").asDouble() * 1000.0));
        return List.of(new NativeTranscriptPart(text, 0L, end, 1.0));
    }

    /**
     * No space goes before closing punctuation, so "3" then "%" gives "3%", while "of" then "the"
     * gives "of the".
     */
    private static void appendWord(StringBuilder text, String value) {
        if (!text.isEmpty()
            && ",.;:!?%)]}。！？；：、".indexOf(value.charAt(0)) < 0) {
            text.append(' ');
        }
        text.append(value);
    }

    /**
     * Synchronized, so concurrent callers trigger at most one start; later callers see isRunning
     * true and return.
     */
    private synchronized void ensureStarted() throws Exception {
        if (!isRunning()) {
            start();
        }
    }

    /**
     * Polls /health every 100 ms with a 2 s per-request timeout; a dead child fails at once, and
     * on timeout the last request error is attached as the cause.
     */
    private void awaitReady(Duration timeout) throws Exception {
        long deadline = System.nanoTime() + timeout.toNanos();
        Exception last = null;
        while (System.nanoTime() < deadline) {
            if (process == null || !process.isAlive()) {
                throw new IllegalStateException("本地语音运行时提前退出");
            }
            try {
                HttpRequest request = HttpRequest.newBuilder(baseUri().resolve("/health"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
                HttpResponse<String> response = http.send(
                    request,
                    HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200
                    && "ok".equals(json.readTree(response.body()).path("status").asText())) {
                    return;
                }
            } catch (Exception failure) {
                last = failure;
            }
            Thread.sleep(100L);
        }
        throw new IllegalStateException("本地语音模型启动超时", last);
    }

    private URI baseUri() {
        return URI.create("http://127.0.0.1:" + port);
    }

    /**
     * Binding to port 0 lets the OS choose; the socket is closed before the port is handed to the
     * child.
     */
    private static int reserveLoopbackPort() throws IOException {
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            return socket.getLocalPort();
        }
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding; the byte buffer is
     * zeroed afterwards.
     */
    private String newApiKey() {
        byte[] value = new byte[32];
        random.nextBytes(value);
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        } finally {
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * The live environment map is copied before being cleared, since the copy is the only source
     * left for the kept variables.
     */
    private static void replaceWithMinimalEnvironment(Map<String, String> environment) {
        Map<String, String> inherited = Map.copyOf(environment);
        environment.clear();
        copyIfPresent(inherited, environment, "SystemRoot");
        copyIfPresent(inherited, environment, "TEMP");
        copyIfPresent(inherited, environment, "TMP");
    }

    private static void copyIfPresent(
        Map<String, String> source,
        Map<String, String> target,
        String key
    ) {
        // Names are compared ignoring case, so an inherited "Temp" is kept under its original
        // spelling.
        source.forEach((name, value) -> {
            if (name.equalsIgnoreCase(key)) {
                target.put(name, value);
            }
        });
    }

    private static void drainOutput(Process child) {
        Thread.ofVirtual().name("native-speech-log-drain").start(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
                while (reader.readLine() != null) {
                    // Discard child output.
                }
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Input is stripped and lowercased: " CUDA:1 " becomes "cuda:1", while "cuda" alone, "gpu" or
     * null (treated as "") throw.
     */
    static String configuredDevice(String rawValue) {
        String value = rawValue == null ? "" : rawValue.strip().toLowerCase(Locale.ROOT);
        if ("auto".equals(value) || "cpu".equals(value) || value.matches("cuda:\\d+")) {
            return value;
        }
        throw new IllegalArgumentException("本地语音模型运行设备无效");
    }

    /** 第一块显卡空闲显存不少于 4096 MB 时返回 cuda:0，否则返回 cpu。 */
    static String detectedDevice() {
        try {
            Process query = new ProcessBuilder(
                "nvidia-smi", "--query-gpu=memory.free",
                "--format=csv,noheader,nounits").redirectErrorStream(true).start();
            // Only the first output line is read, so only the first GPU is considered; non-numeric
            // output makes parseInt throw, which falls back to cpu.
            String freeMemory = new String(query.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8).lines().findFirst().orElse("").strip();
            boolean finished = query.waitFor(3, TimeUnit.SECONDS);
            if (finished && query.exitValue() == 0 && Integer.parseInt(freeMemory) >= 4096) {
                return "cuda:0";
            }
            // Reached when the query timed out, failed or reported under 4096 MB; the query
            // process is killed before returning cpu.
            query.destroyForcibly();
        } catch (Exception ignored) {
            // 缺少 NVIDIA 驱动或工具时回退到 CPU。
        }
        return "cpu";
    }

    /**
     * tryLock returns null when another process holds the file, and the same JVM holding it throws
     * OverlappingFileLockException; both close the channel and refuse to start.
     */
    private void acquireExclusiveLease() throws IOException {
        Path leasePath = config.executable().getParent()
            .resolve("academic-hub-native-speech.lock");
        Files.createDirectories(leasePath.getParent());
        leaseChannel = FileChannel.open(leasePath,
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            lease = leaseChannel.tryLock();
        } catch (OverlappingFileLockException occupied) {
            lease = null;
        }
        if (lease == null) {
            leaseChannel.close();
            leaseChannel = null;
            throw new IllegalStateException(
                "本地课堂模型正在被另一个学业助手使用。请关闭另一个窗口后再试。");
        }
    }

    /** 启动前结束可执行文件与本运行时相同、且父进程已退出的遗留进程。 */
    private void stopOrphanedManagedProcesses() {
        // Matching is by normalized absolute executable path; processes whose command is
        // unavailable are skipped.
        Path expected = config.executable().toAbsolutePath().normalize();
        for (ProcessHandle candidate : ProcessHandle.allProcesses().toList()) {
            if (candidate.pid() == ProcessHandle.current().pid()) {
                continue;
            }
            String command = candidate.info().command().orElse("");
            if (command.isBlank()) {
                continue;
            }
            Path executable;
            try {
                executable = Path.of(command).toAbsolutePath().normalize();
            } catch (Exception ignored) {
                continue;
            }
            if (!executable.equals(expected)) {
                continue;
            }
            // A matching process with a live parent is taken to be in use by another instance, and
            // start fails.
            if (candidate.parent().filter(ProcessHandle::isAlive).isPresent()) {
                throw new IllegalStateException(
                    "本地课堂模型正在被另一个学业助手使用。请关闭另一个窗口后再试。");
            }
            // Polite termination first, then force after two seconds or if waiting fails.
            candidate.destroy();
            try {
                candidate.onExit().get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                candidate.destroyForcibly();
            }
        }
    }

    /**
     * Errors while releasing are ignored and both fields always end null, so calling it twice is
     * harmless.
     */
    private void releaseLease() {
        if (lease != null) {
            try {
                lease.release();
            } catch (IOException ignored) {
            }
        }
        if (leaseChannel != null) {
            try {
                leaseChannel.close();
            } catch (IOException ignored) {
            }
        }
        lease = null;
        leaseChannel = null;
    }

    /**
     * The fields are cleared before the child is killed, so the key and port are never reused. An
     * interrupted wait forces the kill and restores the thread's interrupt flag.
     */
    public synchronized void stop(Duration gracefulTimeout) {
        Process child = process;
        process = null;
        apiKey = null;
        port = 0;
        if (child != null) {
            child.destroy();
            try {
                if (!child.waitFor(gracefulTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    child.destroyForcibly();
                }
            } catch (InterruptedException interrupted) {
                child.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        releaseLease();
        state = NativeSpeechRuntimeState.STOPPED;
        deviceState = NativeSpeechDeviceState.UNAVAILABLE;
    }

    /**
     * Allows the supervisor in try-with-resources, giving the child five seconds to exit before it
     * is forced.
     */
    @Override
    public void close() {
        stop(Duration.ofSeconds(5));
    }
}
