/*
 * Holds the executable, two model paths and the startup timeout for the local speech runtime,
 * checked when the record is built. The compact constructor passes each path through
 * ReliableStoragePolicy.requireAllowed with a display label and keeps the returned value. It
 * rejects a missing, zero or negative timeout. defaults() derives every path from a per-user
 * Models folder, lets a system property replace each one, and uses a 45 s timeout.
 */
package cn.norlator.supervisor;

import cn.norlator.core.ReliableStoragePolicy;

import java.nio.file.Path;
import java.time.Duration;

/** Validated local paths and startup timeout for the native speech runtime. */
public record NativeSpeechRuntimeConfig(
        Path executable,
        Path asrModel,
        Path translationModel,
        Duration startupTimeout) {
    public NativeSpeechRuntimeConfig {
        executable = ReliableStoragePolicy.requireAllowed(executable, "本地语音运行时");
        asrModel = ReliableStoragePolicy.requireAllowed(asrModel, "本地转写模型");
        translationModel = ReliableStoragePolicy.requireAllowed(translationModel, "本地翻译模型");
        if (startupTimeout == null || startupTimeout.isNegative() || startupTimeout.isZero()) {
            throw new IllegalArgumentException("startup timeout must be positive");
        }
    }

    public static NativeSpeechRuntimeConfig defaults() {
        // LOCALAPPDATA is preferred; when it is unset or blank, the same folder is built under
        // user.home as AppData/Local.
        String localAppData = System.getenv("LOCALAPPDATA");
        Path localBase = localAppData == null || localAppData.isBlank()
                ? Path.of(System.getProperty("user.home"), "AppData", "Local")
                : Path.of(localAppData);
        Path root = localBase.resolve("NorlaTor").resolve("Models");
        // Default files live in fixed versioned subfolders of the Models root.
        Path executable = configuredPath(
                "academic.native.speech.executable",
                root.resolve("runtime/NeMoSpeech-0.1.0/bin/nemo-speech.exe"));
        Path asr = configuredPath(
                "academic.native.speech.asr-model",
                root.resolve("models/nvidia/nemotron-3.5-asr-streaming-0.6b")
                        .resolve("1c8deaecc64b91f034d73e08dd8b64625eb3395d")
                        .resolve("nemotron-3.5-asr-streaming-0.6b.q8_0.gguf"));
        Path translation = configuredPath(
                "academic.native.speech.translation-model",
                root.resolve("models/nvidia/Riva-Translate-4B-Instruct-v2")
                        .resolve("040d958b128018ff0bed2542a7b51005e9ea563c")
                        .resolve("riva-translate-4b-instruct-v2.q8_0.gguf"));
        return new NativeSpeechRuntimeConfig(
                executable, asr, translation, Duration.ofSeconds(45));
    }

    private static Path configuredPath(String property, Path fallback) {
        String value = System.getProperty(property, "");
        // A blank or unset property keeps the default; any other value is used as given, not
        // resolved against the root.
        return value.isBlank() ? fallback : Path.of(value);
    }
}
