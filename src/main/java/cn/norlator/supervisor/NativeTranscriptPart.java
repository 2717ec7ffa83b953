/*
 * Immutable transcript segment with millisecond bounds, confidence and a language code; the
 * compact constructor strips text and code, rejects blank text or a negative or reversed range,
 * and clamps confidence.
 */
package cn.norlator.supervisor;

public record NativeTranscriptPart(
    String text,
    long startMillis,
    long endMillis,
    double confidence,
    String languageCode
) {
    public NativeTranscriptPart(String text, long startMillis, long endMillis, double confidence) {
        this(text, startMillis, endMillis, confidence, "");
    }

    public NativeTranscriptPart {
        text = text == null ? "" : text.strip();
        languageCode = languageCode == null ? "" : languageCode.strip();
        if (text.isBlank()) {
            throw new IllegalArgumentException("transcript text is blank");
        }
        if (startMillis < 0 || endMillis < startMillis) {
            throw new IllegalArgumentException("invalid transcript range");
        }
        // Example: 1.2 becomes 1.0 and -0.1 becomes 0.0.
        confidence = Math.max(0.0, Math.min(1.0, confidence));
    }
}
