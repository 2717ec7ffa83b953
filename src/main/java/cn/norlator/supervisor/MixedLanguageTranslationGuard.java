/*
 * Masks spans the translation model must not alter with numbered placeholder tokens, then puts the
 * originals back into the model output. Masked spans are Han text, uppercase abbreviations,
 * numbers with an optional currency or unit, and short single-letter formulas. prepare and restore
 * work as a pair: restore needs the Prepared from prepare and replaces token i with value i. It
 * rejects output in which any token was dropped or an unissued one remains.
 */
package cn.norlator.supervisor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hides language-neutral technical literals from MT and checks they survive the round trip. */
final class MixedLanguageTranslationGuard {
    private static final Pattern PROTECTED = Pattern.compile(
            "[\\p{IsHan}]+"
                    + "|(?:[A-Z][A-Z0-9._-]{1,})"
                    + "|(?:[$¥€£]?\\d+(?:[,.]\\d+)*(?:%|bp|bps|x)?)"
                    + "|(?:[A-Za-z]\\s*[=+−−*/^]\\s*[^,.;!?\\s]+)");

    record Prepared(String modelInput, List<String> protectedValues) {}

    Prepared prepare(String source) {
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("translation input is blank");
        }
        var matcher = PROTECTED.matcher(source);
        var result = new StringBuilder();
        var values = new ArrayList<String>();
        while (matcher.find()) {
            // The token index equals the value's position in the list, so the third match becomes
            // ZXQ2QXZ; restore rebuilds tokens the same way.
            String token = "ZXQ" + values.size() + "QXZ";
            values.add(matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(token));
        }
        matcher.appendTail(result);
        return new Prepared(result.toString(), List.copyOf(values));
    }

    String restore(Prepared prepared, String translated) {
        if (translated == null || translated.isBlank()) {
            throw new IllegalStateException("本地翻译没有返回有效中文");
        }
        String result = translated;
        for (int i = 0; i < prepared.protectedValues().size(); i++) {
            String token = "ZXQ" + i + "QXZ";
            // A single missing token rejects the whole translation instead of returning partial
            // text.
            if (!result.contains(token)) {
                throw new IllegalStateException(
                        "翻译中的中文、数字、公式或缩写不完整；本条已拒绝保存");
            }
            result = result.replace(token, prepared.protectedValues().get(i));
        }
        // Any token still left after all issued ones are replaced, such as one with an index
        // prepare never produced, fails the entry.
        if (result.matches("(?s).*ZXQ\\d+QXZ.*")) {
            throw new IllegalStateException("翻译仍包含未恢复的保护标记");
        }
        return result.strip();
    }
}
