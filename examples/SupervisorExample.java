/*
 * Runs the two helper processes one after the other and prints what each returns. runWorker starts
 * the worker with a staging folder and copies the input file into that folder under a fresh id. It
 * then asks the worker to extract text and reads each output back from the same folder. runSpeech
 * sets the system properties that the no-argument speech supervisor reads, and starts the runtime.
 * It then runs translation, file transcription and a streamed two-channel transcription of the
 * same recording. A failure in any one step is printed rather than thrown, so the later steps
 * still run.
 */
import cn.norlator.core.ProductId;
import cn.norlator.supervisor.NativeSpeechRuntimeSupervisor;
import cn.norlator.supervisor.NativeTranscriptPart;
import cn.norlator.supervisor.WorkerHandshake;
import cn.norlator.supervisor.WorkerLaunchConfig;
import cn.norlator.supervisor.WorkerProcessSupervisor;
import cn.norlator.worker.v1.AssetOperation;
import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;

import com.google.protobuf.ByteString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioSystem;

/**
 * Drives both helper processes the way the app does, here against the stand-ins in stubs/.
 * Arguments: a text file to stage, an English sentence, a 16 kHz WAV recording.
 */
public class SupervisorExample {
    /**
     * One limit shared by asset processing, translation and both transcription calls.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    public static void main(String[] args) throws Exception {
        Path notes = Path.of(args[0]);
        String sentence = args[1];
        Path recording = Path.of(args[2]);
        runWorker(notes);
        runSpeech(sentence, recording);
    }

    private static void runWorker(Path notes) throws Exception {
        System.out.println("== 资料 worker ==");
        // createDirectories returns the path even when the folder already exists, so a rerun
        // reuses it.
        Path staging = Files.createDirectories(Path.of("target/example-staging"));
        // withStagingRoot checks the folder against the storage policy, so a staging path inside a
        // cloud-synced folder fails here, before any process starts.
        WorkerLaunchConfig config = WorkerLaunchConfig.defaults(
                Path.of("/usr/bin/python3"), Path.of("stubs").toAbsolutePath(), ProductId.STUDENT)
            .withStagingRoot(staging);
        try (var worker = new WorkerProcessSupervisor()) {
            WorkerHandshake handshake = worker.start(config);
            System.out.println("state: " + worker.state() + ", handshake: " + handshake);
            // The worker refers to staged files by name inside the staging root, so the id doubles
            // as the file name; the timestamp keeps runs apart.
            String stagedId = "upload-" + System.currentTimeMillis();
            // REPLACE_EXISTING lets a rerun within the same millisecond overwrite instead of
            // failing.
            Files.copy(notes, staging.resolve(stagedId), StandardCopyOption.REPLACE_EXISTING);
            var response = worker.processAsset(stagedId, notes.getFileName().toString(),
                List.of(AssetOperation.ASSET_OPERATION_EXTRACT_TEXT), TIMEOUT);
            // Output ids are file names in the same staging root; extracting a file named
            // notes.md, for example, yields notes.md.txt.
            for (String outputId : response.getStagedOutputIdsList()) {
                System.out.println("extracted " + outputId + ":");
                System.out.println(Files.readString(staging.resolve(outputId)).strip());
            }
            // Stopping before the try block ends lets the next line print the state after a
            // deliberate stop.
            worker.stop(Duration.ofSeconds(5));
            System.out.println("state: " + worker.state());
        } catch (Exception failure) {
            System.out.println("worker failed: " + failure.getMessage());
        }
    }

    private static void runSpeech(String sentence, Path recording) throws Exception {
        System.out.println("== 本地语音运行时 ==");
        // The runtime runs in its own folder, so the model paths it is handed must be absolute.
        Path models = Files.createDirectories(Path.of("target/example-models").toAbsolutePath());
        // Set before the supervisor is constructed, because its no-argument constructor takes
        // executable, models and device from these properties.
        System.setProperty("academic.native.speech.executable",
            Path.of("stubs/nemo-speech/nemo-speech").toAbsolutePath().toString());
        System.setProperty("academic.native.speech.asr-model",
            touch(models.resolve("asr.q8_0.gguf")).toString());
        System.setProperty("academic.native.speech.translation-model",
            touch(models.resolve("translate.q8_0.gguf")).toString());
        // Forcing cpu makes deviceState report CPU_FALLBACK instead of probing for a GPU.
        System.setProperty("academic.native.speech.device", "cpu");
        try (var speech = new NativeSpeechRuntimeSupervisor()) {
            try {
                // When start fails, the state explains why (for example MODEL_MISSING), so it is
                // printed and the remaining steps are skipped.
                speech.start();
            } catch (Exception failure) {
                System.out.println("start failed (" + speech.state() + "): " + failure.getMessage());
                return;
            }
            System.out.println("state: " + speech.state()
                + ", device: " + speech.deviceState() + " (" + speech.deviceState().label() + ")");
            try {
                // An empty map means no glossary terms are forced into the translation.
                System.out.println("translation: "
                    + speech.translateEnglishToChinese(sentence, Map.of(), TIMEOUT));
            } catch (Exception failure) {
                System.out.println("translation failed: " + failure.getMessage());
            }
            try {
                for (NativeTranscriptPart part : speech.transcribeFile(recording, TIMEOUT)) {
                    System.out.printf("part %d-%d ms: %s%n",
                        part.startMillis(), part.endMillis(), part.text());
                }
                // A thread-safe list lets the callback add events no matter which thread delivers
                // them.
                var events = new CopyOnWriteArrayList<TranscriptEvent>();
                long origin = System.currentTimeMillis();
                // Returns only after the stream is consumed, so the loop below sees every final
                // event.
                speech.transcribeAudio(chunks(recording, origin).iterator(), TIMEOUT, events::add);
                for (TranscriptEvent event : events) {
                    if (event.getIsFinal()) {
                        // Event times are on the capture clock built from origin, so subtracting
                        // origin gives offsets into the recording.
                        System.out.printf("final [%s] +%d-%d ms: %s%n", event.getChannelId(),
                            event.getStartedUnixMs() - origin, event.getEndedUnixMs() - origin,
                            event.getText());
                    }
                }
            } catch (Exception failure) {
                System.out.println("transcription failed: " + failure.getMessage());
            }
        }
    }

    /** The recording as a live capture: 100 ms chunks on two channels, then end of stream. */
    private static List<AudioChunk> chunks(Path recording, long origin) throws Exception {
        // Reads the decoded sample bytes without the WAV header; the arithmetic below assumes mono
        // 16-bit samples at 16 kHz, which is 32 bytes per millisecond.
        byte[] pcm;
        try (var audio = AudioSystem.getAudioInputStream(recording.toFile())) {
            pcm = audio.readAllBytes();
        }
        var chunks = new ArrayList<AudioChunk>();
        // 3,200 bytes is 1,600 samples, or 100 ms. A chunk at offset 6,400 is stamped origin +
        // 200. For 10,000 bytes the last chunk starts at 9,600 and Math.min cuts it to 400 bytes.
        for (int offset = 0; offset < pcm.length; offset += 3_200) {
            // Each slice is added once per channel, back to back, so both channels carry identical
            // audio in step.
            for (String channel : List.of("microphone", "system")) {
                chunks.add(AudioChunk.newBuilder().setSessionId("example").setChannelId(channel)
                    .setSampleRateHz(16_000).setCapturedUnixMs(origin + offset / 32)
                    .setPcmS16Le(ByteString.copyFrom(pcm, offset, Math.min(3_200, pcm.length - offset)))
                    .build());
            }
        }
        // One end-of-stream marker per channel, sent after all audio, closes each channel
        // separately.
        for (String channel : List.of("microphone", "system")) {
            chunks.add(AudioChunk.newBuilder().setSessionId("example").setChannelId(channel)
                .setEndOfStream(true).build());
        }
        return chunks;
    }

    private static Path touch(Path file) throws Exception {
        // Files.writeString returns its path, so both branches give the file; an existing file is
        // left unchanged.
        return Files.exists(file) ? file : Files.writeString(file, "opaque model file");
    }
}
