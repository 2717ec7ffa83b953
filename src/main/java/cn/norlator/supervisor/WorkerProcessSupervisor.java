/*
 * Runs a worker subprocess and keeps it alive. Each launch gives the worker a fresh random token
 * on stdin, waits within the startup timeout for a ready line on stdout, then checks product,
 * protocol major and a first health call before marking it HEALTHY. start() must come first: it
 * sets the config, crash budget and backoff, and schedules a fixed-delay heartbeat on the single
 * monitor thread. A failed heartbeat closes the clients and the process, then either schedules a
 * relaunch after a backoff delay or stops at RESTART_BUDGET_EXHAUSTED. The instance lock guards
 * the process fields, while the recent-log deque has its own lock so the drain threads never wait
 * on a launch.
 */
package cn.norlator.supervisor;

import cn.norlator.worker.v1.AssetOperation;
import cn.norlator.worker.v1.HealthResponse;
import cn.norlator.worker.v1.StagedAssetResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class WorkerProcessSupervisor implements AutoCloseable {
  /**
   * Passed to both the health and the asset client as their message size limit, 8 MiB.
   */
  private static final int MAX_MESSAGE_BYTES = 8 * 1024 * 1024;
  /**
   * Bounds recentWorkerLog; once it holds 200 lines, the oldest line is evicted for each new one.
   */
  static final int MAX_STARTUP_LOG_LINES = 200;
  /**
   * Applied after the token is replaced. It matches Bearer credentials of 8 or more characters,
   * sk- keys of 12 or more, and email addresses. The (?i) flag lets the upper-case classes match
   * lower case too, and each whole match, including the word Bearer, becomes [REDACTED].
   */
  private static final Pattern SECRET_TEXT =
      Pattern.compile(
          "(?i)(Bearer\\s+)[A-Za-z0-9._~+/-]{8,}"
              + "|\\bsk-[A-Za-z0-9_-]{12,}\\b"
              + "|[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}");

  /**
   * Heartbeats and delayed relaunches share this one thread, so they never run at the same time.
   */
  private final ScheduledExecutorService monitor =
      Executors.newSingleThreadScheduledExecutor(
          Thread.ofPlatform().name("worker-monitor-", 0).factory());
  private final SecureRandom random;
  private final Clock clock;
  private final Consumer<String> safeLogSink;
  /**
   * Volatile so state() can read it without taking the instance lock.
   */
  private volatile WorkerSupervisorState state = WorkerSupervisorState.STOPPED;
  private WorkerLaunchConfig config;
  private Process process;
  private BufferedReader processOutput;
  private WorkerHealthClient healthClient;
  private WorkerAssetClient assetClient;
  private CrashBudget crashBudget;
  private ExponentialBackoff backoff;
  private String currentToken;
  /**
   * Set by stop() and cleared by start(); the heartbeat and the pending relaunch task both return
   * early while it is true.
   */
  private boolean stopping;
  /**
   * Never reset, so only the first start() schedules a heartbeat, and its interval stays fixed
   * from that first config.
   */
  private boolean heartbeatScheduled;
  private final ArrayDeque<String> recentWorkerLog = new ArrayDeque<>();

  public WorkerProcessSupervisor() {
    // The default sink discards every log line.
    this(new SecureRandom(), Clock.systemUTC(), ignored -> {});
  }

  public WorkerProcessSupervisor(
      SecureRandom random, Clock clock, Consumer<String> safeLogSink) {
    this.random = random;
    this.clock = clock;
    this.safeLogSink = safeLogSink;
  }

  /**
   * Throws while a live process exists. Otherwise it replaces the crash budget and backoff, so
   * earlier crashes no longer count.
   */
  public synchronized WorkerHandshake start(WorkerLaunchConfig launchConfig) throws Exception {
    if (process != null && process.isAlive()) {
      throw new IllegalStateException("worker is already running");
    }
    config = launchConfig;
    crashBudget = new CrashBudget(launchConfig.crashLimit(), launchConfig.crashWindow(), clock);
    backoff = new ExponentialBackoff(
        launchConfig.initialRestartBackoff(), launchConfig.maximumRestartBackoff());
    stopping = false;
    WorkerHandshake handshake = launch();
    scheduleHeartbeat();
    return handshake;
  }

  public WorkerSupervisorState state() {
    return state;
  }

  public synchronized boolean isRunning() {
    return process != null && process.isAlive() && state == WorkerSupervisorState.HEALTHY;
  }

  /**
   * Runs under the instance lock, called from start() or from a relaunch task. It ends in HEALTHY,
   * AI_DISABLED_INCOMPATIBLE or FAILED, and only the FAILED paths throw.
   */
  private WorkerHandshake launch() throws Exception {
    state = WorkerSupervisorState.STARTING;
    // 32 random bytes encode to a 43-character URL-safe string without padding; the raw bytes are
    // zeroed once encoded.
    byte[] tokenBytes = new byte[32];
    random.nextBytes(tokenBytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
    Arrays.fill(tokenBytes, (byte) 0);
    ProcessBuilder builder = new ProcessBuilder(config.command());
    // List.contains compares whole elements, so this rejects a command argument that equals the
    // token exactly.
    if (config.command().contains(token)) {
      throw new IllegalStateException("worker token must never be present in the command line");
    }
    builder.directory(config.workerModuleDirectory().toFile());
    builder.redirectErrorStream(false);
    replaceWithMinimalEnvironment(builder.environment());
    process = builder.start();
    currentToken = token;
    // The token is handed over on stdin so it never shows up in the process list.
    try (var stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII)) {
      stdin.write(token);
      stdin.write(System.lineSeparator());
      stdin.flush();
    }
    // Kept in a field so awaitHandshake and the later log drain read through the same buffer.
    processOutput = new BufferedReader(
        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    // Started before the handshake, so stderr lines reach the startup log while the ready line is
    // awaited.
    startStderrDrain(token);
    WorkerHandshake handshake;
    try {
      handshake = awaitHandshake(token);
    } catch (Exception failure) {
      recordStartupFailure(failure);
      terminateProcess(Duration.ofSeconds(2));
      state = WorkerSupervisorState.FAILED;
      throw failure;
    }
    if (handshake.product() != config.product()) {
      terminateProcess(Duration.ofSeconds(2));
      state = WorkerSupervisorState.FAILED;
      throw new IllegalStateException("worker product identity mismatch");
    }
    // Started only after the handshake, so the drain cannot consume the ready line.
    startLogDrain(token);
    // A different major version disables the worker without throwing and without ever creating
    // clients.
    if (handshake.protocolMajor() != protocolMajor(config.protocolVersion())) {
      terminateProcess(Duration.ofSeconds(2));
      state = WorkerSupervisorState.AI_DISABLED_INCOMPATIBLE;
      return handshake;
    }
    healthClient = new WorkerHealthClient(handshake.port(), token, MAX_MESSAGE_BYTES);
    assetClient = new WorkerAssetClient(handshake.port(), token, MAX_MESSAGE_BYTES);
    HealthResponse health;
    try {
      health = healthClient.check(
          config.product(), config.protocolVersion(), config.healthTimeout());
    } catch (Exception failure) {
      // A first check that throws releases the worker and both clients, as a failed handshake does.
      closeClients();
      terminateProcess(Duration.ofSeconds(2));
      state = WorkerSupervisorState.FAILED;
      throw failure;
    }
    // A worker that is not ready is treated the same as one with an incompatible protocol.
    if (!health.getReady() || health.getProtocolMajor() != protocolMajor(config.protocolVersion())) {
      closeClients();
      terminateProcess(Duration.ofSeconds(2));
      state = WorkerSupervisorState.AI_DISABLED_INCOMPATIBLE;
      return handshake;
    }
    // The backoff resets only after a fully healthy launch, so repeated failed relaunches keep
    // growing the delay.
    backoff.reset();
    state = WorkerSupervisorState.HEALTHY;
    return handshake;
  }

  private synchronized void scheduleHeartbeat() {
    if (heartbeatScheduled) {
      return;
    }
    heartbeatScheduled = true;
    monitor.scheduleWithFixedDelay(
        this::heartbeat,
        config.heartbeatInterval().toMillis(),
        config.heartbeatInterval().toMillis(),
        TimeUnit.MILLISECONDS);
  }

  /**
   * Any failure, including a dead process, routes to handleCrash while the instance lock is still
   * held.
   */
  private void heartbeat() {
    synchronized (this) {
      if (stopping || state != WorkerSupervisorState.HEALTHY) {
        return;
      }
      try {
        if (process == null || !process.isAlive()) {
          throw new IllegalStateException("worker process exited");
        }
        HealthResponse health = healthClient.check(
            config.product(), config.protocolVersion(), config.healthTimeout());
        if (!health.getReady()) {
          throw new IllegalStateException("worker health is not ready");
        }
      } catch (Exception failure) {
        handleCrash();
      }
    }
  }

  /**
   * Each call records one crash. A relaunch that throws calls this again, so retries continue
   * until the budget is spent or stop() runs. A relaunch that ends incompatible stops the loop,
   * since heartbeats skip any state other than HEALTHY.
   */
  private void handleCrash() {
    closeClients();
    terminateProcess(Duration.ofSeconds(1));
    if (!crashBudget.recordAndCanRestart()) {
      state = WorkerSupervisorState.RESTART_BUDGET_EXHAUSTED;
      return;
    }
    Duration delay = backoff.nextDelay();
    state = WorkerSupervisorState.BACKING_OFF;
    monitor.schedule(
        () -> {
          synchronized (WorkerProcessSupervisor.this) {
            // A stop(), or any state change during the delay, cancels this relaunch.
            if (stopping || state != WorkerSupervisorState.BACKING_OFF) {
              return;
            }
            try {
              launch();
            } catch (Exception restartFailure) {
              handleCrash();
            }
          }
        },
        delay.toMillis(),
        TimeUnit.MILLISECONDS);
  }

  /**
   * Lines before the ready line are sanitized into the startup log. End of stream means the worker
   * exited, and a timeout while reading is reported with the same message as an expired deadline.
   */
  private WorkerHandshake awaitHandshake(String token) throws Exception {
    long deadline = System.nanoTime() + config.startupTimeout().toNanos();
    while (true) {
      long remainingNanos = deadline - System.nanoTime();
      if (remainingNanos <= 0) {
        throw new TimeoutException(handshakeTimeoutMessage());
      }
      String line;
      try {
        line = readLineWithTimeout(Duration.ofNanos(remainingNanos));
      } catch (TimeoutException expired) {
        throw new TimeoutException(handshakeTimeoutMessage());
      }
      if (line == null) {
        throw new IllegalStateException("worker exited before the handshake completed");
      }
      if (WorkerHandshake.isReadyLine(line)) {
        return WorkerHandshake.parseReadyLine(line);
      }
      recordStartupLog(sanitize(line, token));
    }
  }

  private String handshakeTimeoutMessage() {
    return "worker handshake timed out after " + config.startupTimeout().toMillis() + " ms";
  }

  private String readLineWithTimeout(Duration timeout) throws Exception {
    BufferedReader reader = processOutput;
    if (reader == null) {
      throw new IllegalStateException("worker stdout is not available");
    }
    CompletableFuture<String> pending = CompletableFuture.supplyAsync(
        () -> {
          try {
            return reader.readLine();
          } catch (IOException ioFailure) {
            throw new CompletionException(ioFailure);
          }
        });
    try {
      // The wait is at least 1 ms: for example, 500000 ns left gives toMillis() of 0, which
      // becomes 1.
      return pending.get(Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
    } catch (TimeoutException expired) {
      pending.cancel(true);
      throw expired;
    } catch (ExecutionException failure) {
      // An IOException from readLine arrives wrapped twice and is rethrown as the original
      // exception.
      if (failure.getCause() instanceof Exception cause) {
        throw cause;
      }
      throw failure;
    }
  }

  private void startStderrDrain(String token) {
    Process current = process;
    if (current == null) {
      return;
    }
    BufferedReader stderr = new BufferedReader(
        new InputStreamReader(current.getErrorStream(), StandardCharsets.UTF_8));
    Thread.ofVirtual().name("worker-stderr-drain").start(() -> {
      try {
        String line;
        while ((line = stderr.readLine()) != null) {
          recordStartupLog("stderr: " + sanitize(line, token));
        }
      } catch (IOException ignored) {
      }
    });
  }

  /**
   * Every line goes to the sink, while only the last MAX_STARTUP_LOG_LINES are kept for failure
   * reports.
   */
  private void recordStartupLog(String safeLine) {
    safeLogSink.accept(safeLine);
    // Locks the log alone: launch() holds the instance lock while the stderr drain must go on.
    synchronized (recentWorkerLog) {
      while (recentWorkerLog.size() >= MAX_STARTUP_LOG_LINES) {
        recentWorkerLog.removeFirst();
      }
      recentWorkerLog.addLast(safeLine);
    }
  }

  /**
   * Nothing is recorded when there is neither an exit code nor any stored log.
   */
  private void recordStartupFailure(Exception failure) {
    String detail = describeExit();
    if (!detail.isEmpty()) {
      recordStartupLog("worker startup failed (" + failure.getClass().getSimpleName() + ")"
          + detail);
    }
  }

  /**
   * The exit code is added only once the process has ended, since exitValue() throws on a live
   * process.
   */
  private synchronized String describeExit() {
    StringBuilder detail = new StringBuilder();
    if (process != null && !process.isAlive()) {
      detail.append(" (exit code ").append(process.exitValue()).append(')');
    }
    synchronized (recentWorkerLog) {
      if (!recentWorkerLog.isEmpty()) {
        detail.append(" recent worker log: ").append(String.join(" | ", recentWorkerLog));
      }
    }
    return detail.toString();
  }

  private void startLogDrain(String token) {
    // Keeps this launch's reader, so a restart's new stdout and ready line are never read here.
    BufferedReader output = processOutput;
    Thread.ofVirtual().name("worker-log-drain").start(() -> {
      try {
        String line;
        while ((line = output.readLine()) != null) {
          safeLogSink.accept(sanitize(line, token));
        }
      } catch (IOException ignored) {
      }
    });
  }

  /**
   * The token is replaced first, then the patterns. CR and LF are escaped, so one worker line
   * stays one log line.
   */
  private static String sanitize(String line, String token) {
    String withoutToken = line.replace(token, "[REDACTED_TOKEN]");
    return SECRET_TEXT.matcher(withoutToken)
        .replaceAll("[REDACTED]")
        .replace("\r", "\\r")
        .replace("\n", "\\n");
  }

  private static void replaceWithMinimalEnvironment(Map<String, String> environment) {
    // A snapshot is taken before clearing, so the copies below read the original values.
    Map<String, String> inherited = Map.copyOf(environment);
    environment.clear();
    copyIfPresent(inherited, environment, "SystemRoot");
    copyIfPresent(inherited, environment, "TEMP");
    copyIfPresent(inherited, environment, "TMP");
    copyIfPresent(inherited, environment, "USERPROFILE");
    copyIfPresent(inherited, environment, "HOMEDRIVE");
    copyIfPresent(inherited, environment, "HOMEPATH");
    copyIfPresent(inherited, environment, "LOCALAPPDATA");
    environment.put("PYTHONNOUSERSITE", "1");
    environment.put("PYTHONDONTWRITEBYTECODE", "1");
    environment.put("PYTHONUTF8", "1");
    environment.put("PADDLE_PDX_DISABLE_MODEL_SOURCE_CHECK", "True");
    environment.put("PADDLE_PDX_CACHE_HOME", System.getProperty("user.home")
        + File.separator + ".paddlex");
  }

  /**
   * Names match case-insensitively, and the source's own key spelling is kept; for example, an
   * inherited "Temp" is copied as "Temp".
   */
  private static void copyIfPresent(
      Map<String, String> source, Map<String, String> target, String name) {
    source.forEach(
        (key, value) -> {
          if (key.equalsIgnoreCase(name)) {
            target.put(key, value);
          }
        });
  }

  /**
   * For "2.5", indexOf gives 1 and the result is 2. A version string without a dot throws.
   */
  private static int protocolMajor(String version) {
    return Integer.parseInt(version.substring(0, version.indexOf('.')));
  }

  /**
   * Marks stopping first, so a heartbeat or relaunch that runs afterwards returns at once.
   */
  public synchronized void stop(Duration gracePeriod) {
    stopping = true;
    closeClients();
    terminateProcess(gracePeriod);
    currentToken = null;
    state = WorkerSupervisorState.STOPPED;
  }

  /**
   * Asks politely, waits the grace period, then forces and waits at least 1 ms more. The fields
   * are cleared in finally even if the wait is interrupted.
   */
  private void terminateProcess(Duration gracePeriod) {
    if (this.process == null) {
      return;
    }
    this.process.destroy();
    try {
      if (!this.process.waitFor(gracePeriod.toMillis(), TimeUnit.MILLISECONDS)) {
        this.process.destroyForcibly();
        this.process.waitFor(Math.max(1, gracePeriod.toMillis()), TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException interrupted) {
      this.process.destroyForcibly();
      Thread.currentThread().interrupt();
    } finally {
      this.process = null;
      this.processOutput = null;
    }
  }

  private void closeClients() {
    if (healthClient != null) {
      healthClient.close();
      healthClient = null;
    }
    if (assetClient != null) {
      assetClient.close();
      assetClient = null;
    }
  }

  /**
   * Requires a live HEALTHY worker; calls are serialized by the instance lock.
   */
  public synchronized StagedAssetResponse processAsset(
      String stagedInputId, String originalName,
      Collection<AssetOperation> operations, Duration timeout) {
    if (!isRunning() || assetClient == null) {
      throw new IllegalStateException("worker is not healthy");
    }
    return assetClient.process(
        config.product(), config.protocolVersion(), stagedInputId, originalName, operations, timeout);
  }

  /**
   * Stops the worker with a 5-second grace, then halts the monitor thread and any pending
   * heartbeat or relaunch.
   */
  @Override
  public synchronized void close() {
    stop(Duration.ofSeconds(5));
    monitor.shutdownNow();
  }
}
