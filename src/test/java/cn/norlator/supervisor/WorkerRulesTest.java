/*
 * Tests the pure rules under the worker jobs with no process. It covers parsing the worker's ready
 * line in key=value and JSON forms, building and validating the launch command, the storage policy
 * for local and cloud-synced paths, the sliding crash budget and exponential restart backoff. The
 * crash budget test uses a hand-made clock, so time moves only when the test moves it.
 */
package cn.norlator.supervisor;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductId;
import cn.norlator.core.ReliableStoragePolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the worker jobs rest on: handshake, launch settings, restart policy, storage. */
class WorkerRulesTest {
  @TempDir Path folder;

  @Test
  void parsesReadyLinesInBothForms() {
    // Surrounding whitespace is ignored, and protocolMajor is the number before the first dot: 2.7
    // gives 2.
    var line = WorkerHandshake.parseReadyLine(
        "  ACADEMIC_HUB_WORKER_READY port=5123 protocol=2.7 worker=w-1.0 product=CAPTION ");
    assertEquals(new WorkerHandshake(5123, "2.7", "w-1.0", ProductId.CAPTION), line);
    assertEquals(2, line.protocolMajor());
    // The JSON form accepts keys in any order and returns the same record.
    var json = WorkerHandshake.parseReadyLine("ACADEMIC_HUB_WORKER_READY {\"product\":\"STUDENT\","
        + " \"worker\": \"py\", \"port\": 80, \"protocol\": \"10.1\"}");
    assertEquals(new WorkerHandshake(80, "10.1", "py", ProductId.STUDENT), json);
    assertEquals(10, json.protocolMajor());
    assertTrue(WorkerHandshake.isReadyLine(" ACADEMIC_HUB_WORKER_READY"));
    // The marker counts only at the start of the line after trimming, so a log line that merely
    // contains it is not a ready line.
    assertFalse(WorkerHandshake.isReadyLine("log: ACADEMIC_HUB_WORKER_READY"));
    // Refused: the marker alone, a missing marker, a protocol without a dot, an unknown product,
    // ports 0 and 70000, an extra trailing token, and JSON without a product.
    for (String refused : List.of(
        "ACADEMIC_HUB_WORKER_READY",
        "READY port=5123 protocol=1.0 worker=w product=STUDENT",
        "ACADEMIC_HUB_WORKER_READY port=5123 protocol=1 worker=w product=STUDENT",
        "ACADEMIC_HUB_WORKER_READY port=5123 protocol=1.0 worker=w product=OTHER",
        "ACADEMIC_HUB_WORKER_READY port=0 protocol=1.0 worker=w product=STUDENT",
        "ACADEMIC_HUB_WORKER_READY port=70000 protocol=1.0 worker=w product=STUDENT",
        "ACADEMIC_HUB_WORKER_READY port=1 protocol=1.0 worker=w product=STUDENT extra",
        "ACADEMIC_HUB_WORKER_READY {\"port\": 1, \"protocol\": \"1.0\", \"worker\": \"w\"}")) {
      assertThrows(IllegalArgumentException.class, () -> WorkerHandshake.parseReadyLine(refused),
          refused);
    }
  }

  @Test
  void buildsWorkerCommandFromSettings() throws Exception {
    var config = WorkerLaunchConfig.defaults(Path.of("python3"), folder, ProductId.CAPTION);
    // The default command has nine elements, so optional arguments begin at index 9.
    assertEquals(List.of("python3", "-m", "academic_worker", "--bind", "127.0.0.1:0",
        "--product", "CAPTION", "--protocol", "1.0"), config.command());
    Path ffmpeg = Files.createFile(folder.resolve("ffmpeg"));
    Path ffprobe = Files.createFile(folder.resolve("ffprobe"));
    var full = config.withStagingRoot(Path.of("staging/../stage"))
        .withNativeTools(ffmpeg, ffprobe).withStartupTimeout(Duration.ofSeconds(3));
    // The staging root is normalized and made absolute (staging/../stage becomes stage), and the
    // tool arguments follow it.
    assertEquals(List.of("--staging-root", Path.of("stage").toAbsolutePath().toString(),
        "--ffmpeg", ffmpeg.toString(), "--ffprobe", ffprobe.toString()),
        full.command().subList(9, 15));
    assertEquals(Duration.ofSeconds(3), full.startupTimeout());
    // An override replaces the whole command, including the arguments added by settings.
    assertEquals(List.of("worker.exe"),
        full.withCommandOverride(List.of("worker.exe")).command());
    // A tool path that does not exist, an empty override, a zero startup timeout and a staging
    // root in a OneDrive-style folder are each refused.
    assertThrows(IllegalArgumentException.class,
        () -> config.withNativeTools(folder.resolve("missing"), null));
    assertThrows(IllegalArgumentException.class, () -> config.withCommandOverride(List.of()));
    assertThrows(IllegalArgumentException.class, () -> config.withStartupTimeout(Duration.ZERO));
    assertThrows(IllegalArgumentException.class,
        () -> config.withStagingRoot(folder.resolve("OneDrive - School").resolve("stage")));
    assertThrows(IllegalArgumentException.class, () -> new WorkerLaunchConfig(
        Path.of("python3"), folder, ProductId.STUDENT, "1", Duration.ofSeconds(1),
        Duration.ofSeconds(1), Duration.ofSeconds(1), Duration.ofSeconds(1),
        Duration.ofSeconds(1), 1, Duration.ofSeconds(1), null, null, null, null));
    // The same settings with only the fourth duration raised to 2 s are refused, so the
    // constructor checks the durations against one another.
    assertThrows(IllegalArgumentException.class, () -> new WorkerLaunchConfig(
        Path.of("python3"), folder, ProductId.STUDENT, "1.0", Duration.ofSeconds(1),
        Duration.ofSeconds(1), Duration.ofSeconds(1), Duration.ofSeconds(2),
        Duration.ofSeconds(1), 1, Duration.ofSeconds(1), null, null, null, null));
    // A crash limit of 0 is refused.
    assertThrows(IllegalArgumentException.class, () -> new WorkerLaunchConfig(
        Path.of("python3"), folder, ProductId.STUDENT, "1.0", Duration.ofSeconds(1),
        Duration.ofSeconds(1), Duration.ofSeconds(1), Duration.ofSeconds(1),
        Duration.ofSeconds(1), 0, Duration.ofSeconds(1), null, null, null, null));
  }

  @Test
  void refusesSharedAndCloudSyncedStorage() {
    // A bare program name is accepted and returned unchanged, not resolved to an absolute path.
    assertEquals(Path.of("python3"), ReliableStoragePolicy.requireAllowed(Path.of("python3"), "x"));
    assertEquals(folder, ReliableStoragePolicy.requireAllowed(folder, "x"));
    // Backslashes become slashes before the check, so a UNC path reads as // and counts as a
    // network share. Cloud folder names match any path element, ignoring case, including the
    // "OneDrive - " prefix form.
    for (String refused : List.of("\\\\server\\share\\models", "/home/a/OneDrive/m",
        "/home/a/OneDrive - Contoso/m", "/home/a/dropbox/m", "/Users/a/iCloud Drive/m",
        "/Users/a/iCloudDrive/m", "/Users/a/Google Drive/m")) {
      var failure = assertThrows(IllegalArgumentException.class,
          () -> ReliableStoragePolicy.requireAllowed(Path.of(refused), "本地翻译模型"), refused);
      assertTrue(failure.getMessage().contains("本地翻译模型"), failure.getMessage());
    }
    assertThrows(IllegalArgumentException.class,
        () -> ReliableStoragePolicy.requireAllowed(null, "本地翻译模型"));
    // Only whole path elements match, so OneDriveBackup is allowed.
    assertEquals(Path.of("/data/OneDriveBackup/m"),
        ReliableStoragePolicy.requireAllowed(Path.of("/data/OneDriveBackup/m"), "x"));
  }

  @Test
  void crashBudgetCountsCrashesInsideSlidingWindow() {
    var clock = new Clock() {
      Instant now = Instant.parse("2026-01-01T00:00:00Z");
      @Override public ZoneId getZone() { return ZoneOffset.UTC; }
      @Override public Clock withZone(ZoneId zone) { return this; }
      @Override public Instant instant() { return now; }
    };
    // Limit 2 in a 5-minute window. A crash may be restarted while the crashes in the window,
    // counting this one, number no more than 2.
    var budget = new CrashBudget(2, Duration.ofMinutes(5), clock);
    assertTrue(budget.recordAndCanRestart());
    clock.now = clock.now.plusSeconds(60);
    // At 60 s there are two crashes in the window, so restart is allowed; the third, at the same
    // instant, is refused.
    assertTrue(budget.recordAndCanRestart());
    assertFalse(budget.recordAndCanRestart());
    // The first crash has left the window, but the refused one still counts.
    clock.now = clock.now.plusSeconds(241);
    assertFalse(budget.recordAndCanRestart());
    assertEquals(3, budget.recentCrashCount());
    clock.now = clock.now.plusSeconds(60);
    // At 361 s both 60 s crashes drop out, leaving 301 and 361: two crashes, so restart is allowed
    // again.
    assertTrue(budget.recordAndCanRestart());
    assertEquals(2, budget.recentCrashCount());
    assertThrows(IllegalArgumentException.class,
        () -> new CrashBudget(0, Duration.ofMinutes(1), clock));
    assertThrows(IllegalArgumentException.class, () -> new CrashBudget(1, Duration.ZERO, clock));
  }

  @Test
  void backoffDoublesUpToCapAndResets() {
    var backoff = new ExponentialBackoff(Duration.ofMillis(300), Duration.ofSeconds(1));
    // Each delay doubles from 300 ms (300, then 600) until the 1 s cap; 1,200 would exceed it, so
    // the cap is used.
    assertEquals(List.of(300L, 600L, 1_000L, 1_000L), List.of(backoff.nextDelay().toMillis(),
        backoff.nextDelay().toMillis(), backoff.nextDelay().toMillis(),
        backoff.nextDelay().toMillis()));
    for (int i = 0; i < 100; i++) {
      assertEquals(Duration.ofSeconds(1), backoff.nextDelay());
    }
    // reset returns to the initial delay.
    backoff.reset();
    assertEquals(Duration.ofMillis(300), backoff.nextDelay());
    // Doubling 100,000 days forty times would pass the largest value a Duration can hold, so the
    // loop checks that growth stops at the cap without failing.
    var huge = new ExponentialBackoff(Duration.ofDays(100_000), Duration.ofDays(1_000_000_000));
    for (int i = 0; i < 40; i++) {
      assertTrue(huge.nextDelay().compareTo(Duration.ofDays(1_000_000_000)) <= 0);
    }
    // An initial delay above the cap, and a zero initial delay, are refused.
    assertThrows(IllegalArgumentException.class,
        () -> new ExponentialBackoff(Duration.ofSeconds(2), Duration.ofSeconds(1)));
    assertThrows(IllegalArgumentException.class,
        () -> new ExponentialBackoff(Duration.ZERO, Duration.ofSeconds(1)));
  }
}
