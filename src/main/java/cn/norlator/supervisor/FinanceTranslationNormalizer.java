/*
 * Rewrites specific Chinese finance terms in a machine translation, but only when the English
 * source mentions the matching concept, and reports which rewrites took effect. normalize checks
 * each trigger phrase in the lowercased source and runs its replacement pairs through replace.
 * That helper edits the text and also appends an entry to the shared applied list.
 */
package cn.norlator.supervisor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Conservative local correction for recurring finance terminology errors in MT output. */
final class FinanceTranslationNormalizer {
    private FinanceTranslationNormalizer() {}

    static Result normalize(String source, String translated) {
        // Null inputs become empty strings, so no trigger matches and the result text is empty
        // rather than null.
        String sourceLower = source == null ? "" : source.toLowerCase(Locale.ROOT);
        String corrected = translated == null ? "" : translated.strip();
        var applied = new ArrayList<String>();

        if (sourceLower.contains("discount rate")) {
            corrected = replace(corrected, "折扣率", "折现率", applied);
            corrected = replace(corrected, "贴现率", "折现率", applied);
        }
        if (sourceLower.contains("net present value")) {
            corrected = replace(corrected, "净当前价值", "净现值", applied);
            corrected = replace(corrected, "净目前价值", "净现值", applied);
            corrected = replace(corrected, "净现时价值", "净现值", applied);
        }
        // Both words only need to appear somewhere in the source, not next to each other.
        if (sourceLower.contains("duration") && sourceLower.contains("bond")) {
            corrected = replace(corrected, "持续时间", "久期", applied);
            corrected = replace(corrected, "期限", "久期", applied);
        }
        return new Result(corrected, List.copyOf(applied));
    }

    private static String replace(String text, String wrong, String correct, List<String> applied) {
        // Only pairs that actually occur are recorded, so appliedTerms lists each effective
        // rewrite at most once, in the order applied.
        if (!text.contains(wrong)) {
            return text;
        }
        applied.add(wrong + " → " + correct);
        // Replaces every occurrence, not just the first.
        return text.replace(wrong, correct);
    }

    record Result(String text, List<String> appliedTerms) {}
}
