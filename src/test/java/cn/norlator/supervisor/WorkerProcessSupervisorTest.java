/*
 * Starts the worker supervisor against the Python worker as a real child process and checks its
 * lifecycle. The tests cover start, asset processing and a stop that stays stopped; restarts after
 * a kill until the crash budget runs out; and refusal of wrong-product, incompatible, silent,
 * unreachable and very noisy workers. Each test builds its own supervisor whose log lines go to a
 * thread-safe list, and polls for states with await. Some workers are started through shell
 * command overrides that print a chosen ready line or none at all.
 */
package cn.norlator.supervisor;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductId;
import cn.norlator.worker.v1.AssetOperation;
import io.grpc.StatusRuntimeException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the supervisor against the stand-in worker in stubs/ started as a real process. */
class WorkerProcessSupervisorTest {
  static final Path PYTHON = Path.of("/usr/bin/python3");
  static final Path STUBS = Path.of("stubs").toAbsolutePath();
  /**
   * Thread-safe because await polls it while the supervisor may still be adding lines.
   */
  final List<String> log = new CopyOnWriteArrayList<>();

  @TempDir Path staging;

  /**
   * Every timing is fixed except the crash limit, which tests vary to set how many restarts are
   * allowed.
   */
  static WorkerLaunchConfig config(String protocol, int crashLimit) {
    return new WorkerLaunchConfig(PYTHON, STUBS, ProductId.STUDENT, protocol,
        Duration.ofSeconds(20), Duration.ofSeconds(3), Duration.ofMillis(100),
        Duration.ofMillis(600), Duration.ofSeconds(2), crashLimit, Duration.ofMinutes(1),
        null, null, null, null);
  }

  WorkerProcessSupervisor supervisor() {
    // The random source, clock and log sink are all injected, so log output can be inspected.
    return new WorkerProcessSupervisor(new SecureRandom(), Clock.systemUTC(), log::add);
  }

  static ProcessHandle child() {
    // Finds the worker by its command line; orElseThrow fails the test when none is running.
    return ProcessHandle.current().children()
        .filter(p -> p.info().commandLine().orElse("").contains("academic_worker"))
        .findFirst().orElseThrow();
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms and fails the assertion after 30 s.
    long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < deadline, "condition not reached in time");
      Thread.sleep(10);
    }
  }

  @Test
  void startsProcessesAndStopsWorker() throws Exception {
    try (var supervisor = supervisor()) {
      // processAsset before start is refused with IllegalStateException.
      assertThrows(IllegalStateException.class, () -> supervisor.processAsset(
          "notes.md", "notes.md", List.of(AssetOperation.ASSET_OPERATION_EXTRACT_TEXT),
          Duration.ofSeconds(5)));
      Files.writeString(staging.resolve("notes.md"), "净现值 NPV = 42");
      WorkerHandshake handshake = supervisor.start(config("1.0", 3).withStagingRoot(staging));
      assertEquals(WorkerSupervisorState.HEALTHY, supervisor.state());
      assertTrue(handshake.port() > 0);
      assertEquals(ProductId.STUDENT, handshake.product());
      assertEquals("stub-worker", handshake.workerVersion());

      var response = supervisor.processAsset("notes.md", "notes.md",
          List.of(AssetOperation.ASSET_OPERATION_EXTRACT_TEXT), Duration.ofSeconds(5));
      // The worker stages its result as the input name plus .txt, holding the extracted text.
      assertEquals(List.of("notes.md.txt"), response.getStagedOutputIdsList());
      assertEquals("净现值 NPV = 42", Files.readString(staging.resolve("notes.md.txt")));
      // Awaited rather than asserted at once, so the log line need not be present the moment
      // processAsset returns.
      await(() -> log.stream().anyMatch(line -> line.contains("process asset-")));

      ProcessHandle worker = child();
      supervisor.stop(Duration.ofSeconds(5));
      assertEquals(WorkerSupervisorState.STOPPED, supervisor.state());
      assertFalse(worker.isAlive());
      // The pause gives the supervisor time to restart the worker if it wrongly treated the stop
      // as a crash; the state must still read STOPPED.
      Thread.sleep(500);
      assertEquals(WorkerSupervisorState.STOPPED, supervisor.state());
      assertTrue(ProcessHandle.current().children()
          .noneMatch(p -> p.info().commandLine().orElse("").contains("academic_worker")));
      assertThrows(IllegalStateException.class, () -> supervisor.processAsset(
          "notes.md", "notes.md", List.of(AssetOperation.ASSET_OPERATION_EXTRACT_TEXT),
          Duration.ofSeconds(5)));
    }
  }

  @Test
  void restartsKilledWorkerWithinCrashBudget() throws Exception {
    try (var supervisor = supervisor()) {
      // With a crash limit of 1, one crash is restarted and a second one inside the one-minute
      // window is not.
      supervisor.start(config("1.0", 1));
      ProcessHandle first = child();
      first.destroyForcibly();
      await(() -> supervisor.state() == WorkerSupervisorState.BACKING_OFF);
      await(() -> supervisor.state() == WorkerSupervisorState.HEALTHY);
      ProcessHandle second = child();
      // A different pid proves a new process was launched.
      assertNotEquals(first.pid(), second.pid());

      second.destroyForcibly();
      await(() -> supervisor.state() == WorkerSupervisorState.RESTART_BUDGET_EXHAUSTED);
      assertFalse(supervisor.isRunning());
    }
  }

  @Test
  void refusesMismatchedOrSilentWorkers() throws Exception {
    try (var supervisor = supervisor()) {
      // The override makes the worker announce CAPTION while the config expects STUDENT, so start
      // throws and leaves FAILED.
      var otherProduct = config("1.0", 3).withCommandOverride(List.of(PYTHON.toString(), "-m",
          "academic_worker", "--bind", "127.0.0.1:0", "--product", "CAPTION", "--protocol", "1.0"));
      assertThrows(IllegalStateException.class, () -> supervisor.start(otherProduct));
      assertEquals(WorkerSupervisorState.FAILED, supervisor.state());

      // A protocol whose major version does not match makes start return normally but leaves AI
      // disabled and no worker running.
      supervisor.start(config("2.0", 3));
      assertEquals(WorkerSupervisorState.AI_DISABLED_INCOMPATIBLE, supervisor.state());
      assertFalse(supervisor.isRunning());

      var silent = config("1.0", 3).withStartupTimeout(Duration.ofSeconds(2)).withCommandOverride(
          List.of("/bin/sh", "-c", "read t; echo \"token $t\"; echo 'Bearer abcdefghijk' >&2;"
              + " exec sleep 30"));
      assertThrows(TimeoutException.class, () -> supervisor.start(silent));
      assertEquals(WorkerSupervisorState.FAILED, supervisor.state());
      // The echoed token appears only masked, and the stderr line is masked entirely.
      assertTrue(log.contains("token [REDACTED_TOKEN]"), log.toString());
      await(() -> log.contains("stderr: [REDACTED]"));
      assertTrue(log.stream().anyMatch(line -> line.startsWith("worker startup failed")
          && line.contains("token [REDACTED_TOKEN]")), log.toString());

      int closedPort;
      // Opens and immediately closes a socket to get a port that nothing listens on.
      try (var probe = new ServerSocket(0)) {
        closedPort = probe.getLocalPort();
      }
      var unreachable = config("1.0", 3).withCommandOverride(List.of("/bin/sh", "-c",
          "echo 'ACADEMIC_HUB_WORKER_READY port=" + closedPort
              + " protocol=1.0 worker=w product=STUDENT'; exec sleep 30"));
      // The ready line alone is not enough: reaching the announced port fails with a gRPC status
      // error.
      assertThrows(StatusRuntimeException.class, () -> supervisor.start(unreachable));
      assertEquals(WorkerSupervisorState.FAILED, supervisor.state());

      // More stderr than a pipe holds, all before the ready line, while start() holds the lock.
      var noisy = config("1.0", 3).withStartupTimeout(Duration.ofSeconds(5)).withCommandOverride(
          List.of("/bin/sh", "-c", PYTHON
              + " -c \"import sys; sys.stderr.write('noise\\n' * 50000)\"; exec "
              + String.join(" ", config("1.0", 3).command())));
      // The noise is 50,000 six-byte lines, 300,000 bytes in all; start succeeds within 5 s only
      // if stderr keeps being read while it waits for the ready line.
      supervisor.start(noisy);
      assertEquals(WorkerSupervisorState.HEALTHY, supervisor.state());
    }
  }
}
