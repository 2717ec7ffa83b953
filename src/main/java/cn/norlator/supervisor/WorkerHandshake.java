/*
 * Parses the single ready line a worker prints into a port, protocol version, worker version and
 * product. A line must start with READY_MARKER, followed either by key=value tokens or by a
 * JSON-like object. parseReadyLine strips the marker and picks the format, reusing parse for the
 * token form by prefixing "READY ". The compact constructor rejects ports outside 1..65535, so
 * every instance holds a usable TCP port.
 */
package cn.norlator.supervisor;

import cn.norlator.core.ProductId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One-line Worker-to-Supervisor ready handshake. */
public record WorkerHandshake(int port, String protocolVersion, String workerVersion, ProductId product) {
    public static final String READY_MARKER = "ACADEMIC_HUB_WORKER_READY";

    /**
     * Shared alternation, so both formats accept only these two names before the capture is passed
     * to ProductId.valueOf.
     */
    private static final String PRODUCT = "(STUDENT|CAPTION)";
    /**
     * Whole-line match with the fields in a fixed order, separated by whitespace; "READY
     * port=50051 protocol=1.0 worker=w-1 product=STUDENT" yields port 50051 and protocol "1.0".
     */
    private static final Pattern READY_PATTERN = Pattern.compile(
            "^READY\\s+port=(\\d+)\\s+protocol=([0-9]+\\.[0-9]+)\\s+worker=([A-Za-z0-9._-]+)"
                    + "\\s+product=" + PRODUCT + "$");
    /**
     * The JSON patterns use find, so key order, spacing and extra keys do not matter; only the
     * first match of each key is used, and no JSON parser checks the structure.
     */
    private static final Pattern JSON_PORT = Pattern.compile("\"port\"\\s*:\\s*(\\d+)");
    private static final Pattern JSON_PROTOCOL = Pattern.compile(
            "\"protocol\"\\s*:\\s*\"([0-9]+\\.[0-9]+)\"");
    private static final Pattern JSON_WORKER = Pattern.compile(
            "\"worker\"\\s*:\\s*\"([A-Za-z0-9._-]+)\"");
    private static final Pattern JSON_PRODUCT = Pattern.compile(
            "\"product\"\\s*:\\s*\"" + PRODUCT + "\"");

    public WorkerHandshake {
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("invalid worker port");
        }
    }

    public static boolean isReadyLine(String line) {
        // Only the marker prefix is checked here; the payload can still be rejected by
        // parseReadyLine.
        return line != null && line.strip().startsWith(READY_MARKER);
    }

    public static WorkerHandshake parse(String line) {
        // A null line is treated as empty and fails the match. A very long digit run for the port
        // makes Integer.parseInt throw NumberFormatException, which is still an
        // IllegalArgumentException.
        Matcher matcher = READY_PATTERN.matcher(line == null ? "" : line.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("invalid worker handshake");
        }
        return new WorkerHandshake(
                Integer.parseInt(matcher.group(1)),
                matcher.group(2),
                matcher.group(3),
                ProductId.valueOf(matcher.group(4)));
    }

    /** Parses both the line format and the JSON marker. */
    public static WorkerHandshake parseReadyLine(String line) {
        String marked = line == null ? "" : line.strip();
        if (!marked.startsWith(READY_MARKER)) {
            throw new IllegalArgumentException("invalid worker handshake");
        }
        // For "ACADEMIC_HUB_WORKER_READY port=1 protocol=1.0 worker=w product=CAPTION", the
        // payload becomes "port=1 ..." and is then parsed as "READY port=1 ...".
        String payload = marked.substring(READY_MARKER.length()).strip();
        if (payload.isEmpty()) {
            throw new IllegalArgumentException("invalid worker handshake");
        }
        if (payload.startsWith("{")) {
            return parseJson(payload);
        }
        return parse("READY " + payload);
    }

    private static WorkerHandshake parseJson(String payload) {
        Matcher port = JSON_PORT.matcher(payload);
        Matcher protocol = JSON_PROTOCOL.matcher(payload);
        Matcher worker = JSON_WORKER.matcher(payload);
        Matcher product = JSON_PRODUCT.matcher(payload);
        // Calls short-circuit, and any missing key fails with the same message.
        if (!port.find() || !protocol.find() || !worker.find() || !product.find()) {
            throw new IllegalArgumentException("invalid worker handshake");
        }
        return new WorkerHandshake(
                Integer.parseInt(port.group(1)),
                protocol.group(1), worker.group(1),
                ProductId.valueOf(product.group(1)));
    }

    public int protocolMajor() {
        // Returns the digits before the dot, so "1.0" gives 1 and "12.3" gives 12. The parse
        // methods always supply a dot, but a directly constructed record without one makes
        // substring throw.
        return Integer.parseInt(protocolVersion.substring(0, protocolVersion.indexOf('.')));
    }
}
