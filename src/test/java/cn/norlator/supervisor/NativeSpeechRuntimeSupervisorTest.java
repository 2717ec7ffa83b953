/*
 * Starts the speech supervisor against the runtime executable as a real child process and checks
 * what the application depends on. It covers start, translation and stop, timed parts from a file,
 * two-channel streaming into final captions, and the states for missing models, an ASR-only
 * runtime, exclusive use and GPU selection. The @BeforeAll method writes two small model files to
 * a shared temp folder and points the system properties at them. Most tests then use the
 * no-argument constructor, which reads those properties. The @AfterAll method removes the
 * properties so later test classes read their own settings.
 */
package cn.norlator.supervisor;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;
import com.google.protobuf.ByteString;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the supervisor against the stand-in runtime stubs/nemo-speech started as a real process. */
class NativeSpeechRuntimeSupervisorTest {
    static final Path EXECUTABLE = Path.of("stubs/nemo-speech/nemo-speech").toAbsolutePath();
    static final Path RECORDING = Path.of("src/test/resources/lecture-en-16k.wav");
    static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * Static so that one folder serves the whole class and the model files written in configure
     * exist for every test.
     */
    @TempDir static Path models;

    @BeforeAll
    static void configure() throws Exception {
        System.setProperty("academic.native.speech.executable", EXECUTABLE.toString());
        System.setProperty("academic.native.speech.asr-model",
                Files.writeString(models.resolve("asr.gguf"), "asr").toString());
        System.setProperty("academic.native.speech.translation-model",
                Files.writeString(models.resolve("nmt.gguf"), "nmt").toString());
        System.setProperty("academic.native.speech.device", "cpu");
    }

    @AfterAll
    static void clear() {
        // Clears every property set in configure, so defaults elsewhere are not taken from this
        // class.
        for (String name : List.of("executable", "asr-model", "translation-model", "device")) {
            System.clearProperty("academic.native.speech." + name);
        }
    }

    /**
     * Builds the config explicitly so a test can name model files that do not exist. The device is
     * not part of this config and still comes from the system property, so the last test changes
     * that property around supervisors built here.
     */
    static NativeSpeechRuntimeSupervisor supervisor(String asr, String translation) {
        return new NativeSpeechRuntimeSupervisor(new NativeSpeechRuntimeConfig(EXECUTABLE,
                models.resolve(asr), models.resolve(translation), TIMEOUT), new SecureRandom());
    }

    @Test
    void startsTranslatesAndStops() throws Exception {
        try (var runtime = new NativeSpeechRuntimeSupervisor()) {
            runtime.start();
            assertEquals(NativeSpeechRuntimeState.READY, runtime.state());
            assertEquals(NativeSpeechDeviceState.CPU_FALLBACK, runtime.deviceState());
            // The glossary entry forces 债券 for bond, and the numbers and amounts come through in
            // the translated text unchanged.
            assertEquals("折现率上涨至5.25%和NPV的债券下跌了$3.2百万。",
                    runtime.translateEnglishToChinese(
                            "The discount rate rose to 5.25% and the NPV of the bond fell by $3.2 million.",
                            Map.of("bond", "债券"), TIMEOUT));
            // Blank input is refused as an argument error before reaching the runtime; the
            // two-argument overload is used here.
            assertThrows(IllegalArgumentException.class,
                    () -> runtime.translateEnglishToChinese("  ", TIMEOUT));
            // Input that yields no usable translation fails with IllegalStateException rather than
            // returning text.
            assertThrows(IllegalStateException.class,
                    () -> runtime.translateEnglishToChinese("Zorp blick", TIMEOUT));

            // The child is located before stop so its liveness can still be checked once the
            // supervisor has released it.
            ProcessHandle child = ProcessHandle.current().children()
                    .filter(p -> p.info().commandLine().orElse("").contains("nemo-speech"))
                    .findFirst().orElseThrow();
            runtime.stop(Duration.ofSeconds(5));
            assertEquals(NativeSpeechRuntimeState.STOPPED, runtime.state());
            assertFalse(child.isAlive());
            // A second supervisor can start only if stop released the runtime; compare the
            // exclusive-use failure in the last test.
            try (var next = new NativeSpeechRuntimeSupervisor()) {
                next.start();
                assertTrue(next.isRunning());
            }
        }
    }

    @Test
    void transcribesRecordingIntoTimedParts() throws Exception {
        try (var runtime = new NativeSpeechRuntimeSupervisor()) {
            // No start call comes first: transcribeFile brings the runtime up itself, as the READY
            // assertion shows.
            List<NativeTranscriptPart> parts = runtime.transcribeFile(RECORDING, TIMEOUT);
            assertEquals(NativeSpeechRuntimeState.READY, runtime.state());
            assertFalse(parts.isEmpty());
            long previousEnd = 0;
            for (NativeTranscriptPart part : parts) {
                assertFalse(part.text().isBlank());
                // Parts must be in order without overlap, and end no later than 4,300 ms, the
                // bound the test sets for the recording.
                assertTrue(part.startMillis() >= previousEnd && part.endMillis() <= 4_300, parts.toString());
                previousEnd = part.endMillis();
            }
        }
    }

    @Test
    void streamsTwoChannelsIntoFinalCaptions() throws Exception {
        byte[] pcm;
        try (var audio = AudioSystem.getAudioInputStream(RECORDING.toFile())) {
            pcm = audio.readAllBytes();
        }
        // A fixed origin makes the time bounds below exact.
        long origin = 1_700_000_000_000L;
        var chunks = new ArrayList<AudioChunk>();
        // Same 100 ms, two-channel slicing as the example: 3,200 bytes per chunk and offset / 32
        // for milliseconds.
        for (int offset = 0; offset < pcm.length; offset += 3_200) {
            for (String channel : List.of("microphone", "system")) {
                chunks.add(AudioChunk.newBuilder().setSessionId("lecture").setChannelId(channel)
                        .setSampleRateHz(16_000).setCapturedUnixMs(origin + offset / 32)
                        .setPcmS16Le(ByteString.copyFrom(pcm, offset, Math.min(3_200, pcm.length - offset)))
                        .build());
            }
        }
        for (String channel : List.of("microphone", "system")) {
            chunks.add(AudioChunk.newBuilder().setSessionId("lecture").setChannelId(channel)
                    .setEndOfStream(true).build());
        }
        var events = new CopyOnWriteArrayList<TranscriptEvent>();
        try (var runtime = new NativeSpeechRuntimeSupervisor()) {
            // A receiver that takes its time with finals, as one that stores captions does.
            runtime.transcribeAudio(chunks.iterator(), TIMEOUT, event -> {
                // Holding each final for 300 ms checks that transcribeAudio waits for a slow
                // receiver instead of returning while finals are still being delivered.
                LockSupport.parkNanos(event.getIsFinal() ? 300_000_000L : 0L);
                events.add(event);
            });
        }
        var texts = new ArrayList<List<String>>();
        for (String channel : List.of("microphone", "system")) {
            var finals = events.stream()
                    .filter(e -> e.getIsFinal() && e.getChannelId().equals(channel)).toList();
            assertFalse(finals.isEmpty(), events.toString());
            texts.add(finals.stream().map(TranscriptEvent::getText).toList());
            for (TranscriptEvent event : finals) {
                assertFalse(event.getText().isBlank());
                // origin + pcm.length / 32 is the capture time of the last byte, so no final may
                // end past the audio sent.
                assertTrue(event.getStartedUnixMs() >= origin
                        && event.getEndedUnixMs() >= event.getStartedUnixMs()
                        && event.getEndedUnixMs() <= origin + pcm.length / 32, event.toString());
            }
        }
        // Both channels carry the same audio; every final is in before transcribeAudio returns.
        assertEquals(texts.get(0), texts.get(1));
    }

    @Test
    void reportsMissingModelsPartialRuntimesAndExclusiveUse() throws Exception {
        // With neither model present, start throws and leaves MODEL_MISSING.
        try (var none = supervisor("missing-asr.gguf", "missing-nmt.gguf")) {
            assertThrows(IllegalStateException.class, none::start);
            assertEquals(NativeSpeechRuntimeState.MODEL_MISSING, none.state());
        }
        // Both supervisors live at once. asrOnly holds the runtime, and second has both models but
        // must be refused.
        try (var asrOnly = supervisor("asr.gguf", "missing-nmt.gguf");
                var second = supervisor("asr.gguf", "nmt.gguf")) {
            asrOnly.start();
            assertEquals(NativeSpeechRuntimeState.READY_ASR_ONLY, asrOnly.state());
            // A runtime started without a translation model still refuses translation.
            assertThrows(IllegalStateException.class,
                    () -> asrOnly.translateEnglishToChinese("The bond market", TIMEOUT));
            // The refusal message tells the user that another instance is using the runtime.
            assertTrue(assertThrows(IllegalStateException.class, second::start)
                    .getMessage().contains("另一个学业助手"));
            assertFalse(second.isRunning());
        }
        // With auto, the runtime reports a GPU; finally puts cpu back, since other tests expect
        // CPU_FALLBACK.
        System.setProperty("academic.native.speech.device", "auto");
        try (var gpu = supervisor("asr.gguf", "nmt.gguf")) {
            gpu.start();
            assertEquals(NativeSpeechDeviceState.GPU, gpu.deviceState());
        } finally {
            System.setProperty("academic.native.speech.device", "cpu");
        }
    }
}
