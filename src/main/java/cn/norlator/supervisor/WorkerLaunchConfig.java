/*
 * Holds how to start one product worker process, along with its startup, health, heartbeat and
 * restart timings. The compact constructor validates and normalises every instance, including the
 * copies the with* methods return after changing one part. command() turns the fields into the
 * argument list for the process: either the override verbatim or a module invocation on the
 * loopback address with optional staging and tool flags.
 */
package cn.norlator.supervisor;

import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Launch and timing configuration for one product Worker. */
public record WorkerLaunchConfig(Path pythonExecutable,
                                 Path workerModuleDirectory,
                                 ProductId product,
                                 String protocolVersion,
                                 Duration startupTimeout,
                                 Duration healthTimeout,
                                 Duration heartbeatInterval,
                                 Duration initialRestartBackoff,
                                 Duration maximumRestartBackoff,
                                 int crashLimit,
                                 Duration crashWindow,
                                 Path stagingRoot,
                                 Path ffmpegExecutable,
                                 Path ffprobeExecutable,
                                 List<String> commandOverride) {
    public WorkerLaunchConfig {
        // Each path is replaced by what ReliableStoragePolicy.requireAllowed returns. The Python
        // executable and module directory are always checked, while the staging root and tools are
        // checked only when present.
        pythonExecutable = ReliableStoragePolicy.requireAllowed(pythonExecutable, "Python worker");
        workerModuleDirectory = ReliableStoragePolicy.requireAllowed(workerModuleDirectory, "资料 worker");
        if (stagingRoot != null) {
            stagingRoot = ReliableStoragePolicy.requireAllowed(stagingRoot, "临时处理目录");
        }
        if (ffmpegExecutable != null) {
            ffmpegExecutable = ReliableStoragePolicy.requireAllowed(ffmpegExecutable, "FFmpeg");
        }
        if (ffprobeExecutable != null) {
            ffprobeExecutable = ReliableStoragePolicy.requireAllowed(ffprobeExecutable, "FFprobe");
        }
        // Requires digits, a dot and digits, the same shape WorkerHandshake captures, so "1.0"
        // passes while "1" or "1.0.2" throws; a null version throws NullPointerException.
        if (!protocolVersion.matches("[0-9]+\\.[0-9]+")) {
            throw new IllegalArgumentException("protocol version must contain major.minor");
        }
        // List.of throws NullPointerException for a null duration before any check runs; a zero or
        // negative duration is rejected.
        for (Duration duration : List.of(startupTimeout, healthTimeout, heartbeatInterval,
                initialRestartBackoff, maximumRestartBackoff, crashWindow)) {
            if (duration.isNegative() || duration.isZero()) {
                throw new IllegalArgumentException("worker timing values must be positive");
            }
        }
        // Equal initial and maximum backoff is allowed; crashLimit must be at least 1 crash within
        // crashWindow.
        if (maximumRestartBackoff.compareTo(initialRestartBackoff) < 0 || crashLimit < 1) {
            throw new IllegalArgumentException("worker restart policy is invalid");
        }
        // Null means the default command is built. An empty list is rejected, and a non-empty one
        // is stored as an unmodifiable copy so later changes to the caller's list have no effect.
        if (commandOverride != null) {
            if (commandOverride.isEmpty()) {
                throw new IllegalArgumentException("worker command override must not be empty");
            }
            commandOverride = List.copyOf(commandOverride);
        }
    }

    /**
     * Uses protocol 1.0, a 10 s startup timeout, a 3 s health timeout and a 10 s heartbeat.
     * Restart backoff runs from 1 s to 1 min, with a limit of 3 crashes per 5 min. The staging
     * root, tools and override are left unset.
     */
    public static WorkerLaunchConfig defaults(Path pythonExecutable,
                                              Path workerModuleDirectory,
                                              ProductId product) {
        return new WorkerLaunchConfig(pythonExecutable, workerModuleDirectory, product, "1.0",
                Duration.ofSeconds(10), Duration.ofSeconds(3),
                Duration.ofSeconds(10), Duration.ofSeconds(1), Duration.ofMinutes(1),
                3, Duration.ofMinutes(5), null, null, null, null);
    }

    public WorkerLaunchConfig withStagingRoot(Path root) {
        // The root is made absolute and normalised before validation; a null root throws
        // NullPointerException here.
        return new WorkerLaunchConfig(pythonExecutable, workerModuleDirectory, product,
                protocolVersion, startupTimeout, healthTimeout, heartbeatInterval,
                initialRestartBackoff, maximumRestartBackoff, crashLimit, crashWindow,
                root.toAbsolutePath().normalize(), ffmpegExecutable, ffprobeExecutable,
                commandOverride);
    }

    public WorkerLaunchConfig withNativeTools(Path ffmpeg, Path ffprobe) {
        // File existence is checked only here, not in the constructor. Passing null clears a
        // previously set tool instead of keeping it.
        if (ffmpeg != null && !Files.isRegularFile(ffmpeg)) {
            throw new IllegalArgumentException("随包 FFmpeg 不存在: " + ffmpeg);
        }
        if (ffprobe != null && !Files.isRegularFile(ffprobe)) {
            throw new IllegalArgumentException("随包 FFprobe 不存在: " + ffprobe);
        }
        return new WorkerLaunchConfig(pythonExecutable, workerModuleDirectory, product,
                protocolVersion, startupTimeout, healthTimeout, heartbeatInterval,
                initialRestartBackoff, maximumRestartBackoff, crashLimit, crashWindow,
                stagingRoot, ffmpeg, ffprobe, commandOverride);
    }

    public WorkerLaunchConfig withStartupTimeout(Duration timeout) {
        // The new timeout goes through the same positivity check, so a zero or null value fails
        // here.
        return new WorkerLaunchConfig(pythonExecutable, workerModuleDirectory, product,
                protocolVersion, timeout, healthTimeout, heartbeatInterval,
                initialRestartBackoff, maximumRestartBackoff, crashLimit, crashWindow,
                stagingRoot, ffmpegExecutable, ffprobeExecutable, commandOverride);
    }

    public WorkerLaunchConfig withCommandOverride(List<String> override) {
        // Passing null goes back to the default command, while an empty list is rejected by the
        // constructor.
        return new WorkerLaunchConfig(pythonExecutable, workerModuleDirectory, product,
                protocolVersion, startupTimeout, healthTimeout, heartbeatInterval,
                initialRestartBackoff, maximumRestartBackoff, crashLimit, crashWindow,
                stagingRoot, ffmpegExecutable, ffprobeExecutable, override);
    }

    public List<String> command() {
        if (commandOverride != null) {
            // An override replaces the whole command, so the product, protocol, staging and tool
            // fields are all ignored.
            return commandOverride;
        }
        ArrayList<String> command = new ArrayList<>(List.of(
                pythonExecutable.toString(), "-m", "academic_worker", "--bind", "127.0.0.1:0",
                "--product", product.name(), "--protocol", protocolVersion));
        if (stagingRoot != null) {
            command.add("--staging-root");
            // The root is normalised again, so a value set without withStagingRoot is still passed
            // as an absolute path.
            command.add(stagingRoot.toAbsolutePath().normalize().toString());
        }
        if (ffmpegExecutable != null) {
            command.add("--ffmpeg");
            command.add(ffmpegExecutable.toString());
        }
        if (ffprobeExecutable != null) {
            command.add("--ffprobe");
            command.add(ffprobeExecutable.toString());
        }
        // Returns an unmodifiable copy, so callers cannot change the command they launch.
        return List.copyOf(command);
    }
}
