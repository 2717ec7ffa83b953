/*
 * Tests the pure rules under the speech jobs with no process: literal protection in translation,
 * finance term correction, glossary replacement, grouping of timed words into parts, part
 * validation, mapping word times onto the capture clock, device names and default paths. Each test
 * calls static methods or small objects directly. The json helper lets the timed-word inputs be
 * written with single quotes.
 */
package cn.norlator.supervisor;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The rules the speech jobs rest on: literals, finance terms, terms, parts, devices, paths. */
class SpeechRulesTest {
    /**
     * One shared mapper; readTree keeps no state between calls.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    static JsonNode json(String text) throws Exception {
        // Swaps single quotes for double quotes, so JSON written here cannot contain an apostrophe
        // inside a string.
        return JSON.readTree(text.replace('\'', '"'));
    }

    @Test
    void guardHidesLiteralsAndRefusesBrokenAnswers() {
        // prepare swaps each protected span for an indexed token numbered in order of appearance:
        // NPV becomes ZXQ0QXZ, 净现值 becomes ZXQ1QXZ, and so on.
        var guard = new MixedLanguageTranslationGuard();
        var prepared = guard.prepare("The NPV of 净现值 is $1,200.5 when x = y+1, up 5%");
        assertEquals("The ZXQ0QXZ of ZXQ1QXZ is ZXQ2QXZ when ZXQ3QXZ, up ZXQ4QXZ",
                prepared.modelInput());
        assertEquals(List.of("NPV", "净现值", "$1,200.5", "x = y+1", "5%"), prepared.protectedValues());
        // restore accepts tokens in any order and trims the answer, so ZXQ1QXZ的ZXQ0QXZ comes back
        // as 净现值的NPV.
        assertEquals("净现值的NPV是$1,200.5（x = y+1），上升5%",
                guard.restore(prepared, " ZXQ1QXZ的ZXQ0QXZ是ZXQ2QXZ（ZXQ3QXZ），上升ZXQ4QXZ "));
        assertThrows(IllegalArgumentException.class, () -> guard.prepare(" "));
        // An empty answer, one with a token missing, one with an unknown extra token, and one with
        // an extra token and a line break are all refused.
        assertThrows(IllegalStateException.class, () -> guard.restore(prepared, ""));
        assertThrows(IllegalStateException.class,
                () -> guard.restore(prepared, "ZXQ0QXZ ZXQ1QXZ ZXQ2QXZ ZXQ3QXZ"));
        assertThrows(IllegalStateException.class, () -> guard.restore(prepared,
                "ZXQ0QXZ ZXQ1QXZ ZXQ2QXZ ZXQ3QXZ ZXQ4QXZ ZXQ5QXZ"));
        assertThrows(IllegalStateException.class, () -> guard.restore(prepared,
                "ZXQ0QXZ ZXQ1QXZ ZXQ2QXZ\nZXQ3QXZ ZXQ4QXZ ZXQ5QXZ"));
    }

    @Test
    void normalizerCorrectsFinanceTermsOnlyWhenSourceNamesThem() {
        // Matching ignores case: "The Discount Rate" counts, and so does the possessive "bond's
        // duration".
        var result = FinanceTranslationNormalizer.normalize(
                "The Discount Rate and net present value of a bond's duration",
                " 贴现率和折扣率决定净当前价值，债券持续时间与期限 ");
        assertEquals("折现率和折现率决定净现值，债券久期与久期", result.text());
        // Each applied replacement is listed once, in a fixed order rather than text order: 贴现率
        // comes first in the text, yet 折扣率 is listed first.
        assertEquals(List.of("折扣率 → 折现率", "贴现率 → 折现率", "净当前价值 → 净现值",
                "持续时间 → 久期", "期限 → 久期"), result.appliedTerms());
        // The word duration in a sentence with no other finance term leaves 持续时间 alone, so a
        // single source word is not always enough to trigger a correction.
        var untouched = FinanceTranslationNormalizer.normalize("The duration of the lecture", "持续时间");
        assertEquals("持续时间", untouched.text());
        assertEquals(List.of(), untouched.appliedTerms());
        // Null source and translation give empty text instead of failing.
        assertEquals("", FinanceTranslationNormalizer.normalize(null, null).text());
    }

    @Test
    void terminologyReplacesLongestWholeTermsFirst() {
        // The longer "bond duration" wins over "bond", matching ignores case, bondholder is left
        // alone as it is not a whole-word match, and the empty key and the blank value for beats
        // are ignored.
        assertEquals("The 债券久期 of each 债券 beats bondholder",
                NativeSpeechRuntimeSupervisor.applyTerminology(
                        "The Bond Duration of each bond beats bondholder",
                        Map.of("bond", "债券", "bond duration", "债券久期", "", "x", "beats", " ")));
        // A null glossary returns the text unchanged.
        assertEquals("a.b", NativeSpeechRuntimeSupervisor.applyTerminology("a.b", null));
    }

    @Test
    void groupsTimedWordsIntoParts() throws Exception {
        var parts = NativeSpeechRuntimeSupervisor.transcriptParts(json("{'words':["
                + "{'word':'Hi.','start':0,'end':0.4,'confidence':0.5},"
                + "{'word':'Rates','start':0.5,'end':1.0},"
                + "{'word':'rose','start':1.0,'end':1.6},{'word':'%','start':1.6,'end':1.7},"
                + "{'word':'again.','start':1.7,'end':2.0,'confidence':0.8},"
                + "{'word':' ','start':2.0,'end':2.1},"
                + "{'word':'long','start':2.5,'end':3.0},{'word':'talk','start':22.0,'end':22.6},"
                + "{'word':'tail','start':-1,'end':-2}]}"));
        // The first part's confidence is the mean over its five non-blank words: 0.5, 1.0, 1.0,
        // 1.0, 0.8 sum to 4.3, and 4.3 / 5 = 0.86. A missing confidence counts as 1.0. The blank
        // word is dropped, "%" joins without a space, times convert from seconds to ms, and
        // negative times clamp to 0.
        assertEquals(List.of(
                new NativeTranscriptPart("Hi. Rates rose% again.", 0, 2_000, 0.86),
                new NativeTranscriptPart("long talk", 2_500, 22_600, 1.0),
                new NativeTranscriptPart("tail", 0, 0, 1.0)), parts);
        // With no words, the trimmed text becomes one part spanning the duration: 1.2345 s rounds
        // to 1,235 ms.
        assertEquals(List.of(new NativeTranscriptPart("hello", 0, 1_235, 1.0)),
                NativeSpeechRuntimeSupervisor.transcriptParts(
                        json("{'text':' hello ','duration':1.2345,'words':[]}")));
        // Empty text and no words give no parts at all.
        assertEquals(List.of(), NativeSpeechRuntimeSupervisor.transcriptParts(json("{'text':''}")));
    }

    @Test
    void partsAreValidated() {
        // Text and language code are trimmed, confidence 1.7 is clamped to 1.0, and a zero-length
        // span (5 to 5) is allowed.
        var part = new NativeTranscriptPart(" hi ", 5, 5, 1.7, " en ");
        assertEquals("hi", part.text());
        assertEquals("en", part.languageCode());
        assertEquals(1.0, part.confidence());
        assertEquals(0.0, new NativeTranscriptPart("hi", 0, 1, -3).confidence());
        // Blank text, a negative start and an end before the start are each refused.
        assertThrows(IllegalArgumentException.class, () -> new NativeTranscriptPart(" ", 0, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new NativeTranscriptPart("a", -1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new NativeTranscriptPart("a", 5, 4, 1));
    }

    @Test
    void wordWindowsMapRelativeOffsetsOntoCaptureClock() throws Exception {
        JsonNode words = json("[{'start':1.2,'end':1.5},{'start':1.6,'end':2.0}]");
        // Window 30,000 to 33,000: read as offsets from the window start, 1.2 s to 2.0 s gives
        // 31,200 to 32,000, which fits.
        assertArrayEquals(new long[] {31_200, 32_000},
                NativeRealtimeAsrClient.resolveWordWindow(words, 30_000, 33_000));
        // Read as offsets, 29.9 s would land at 59,900, outside the window. So the times are used
        // as they are on the capture clock, and 29,900 is clamped up to 30,000.
        assertArrayEquals(new long[] {30_000, 30_400},
                NativeRealtimeAsrClient.resolveWordWindow(
                        json("[{'start':29.9,'end':30.4}]"), 30_000, 33_000));
        assertArrayEquals(new long[] {1_200, 2_000},
                NativeRealtimeAsrClient.resolveWordWindow(words, 0, 3_000));
        // With no words, the whole window is returned.
        assertArrayEquals(new long[] {7, 9},
                NativeRealtimeAsrClient.resolveWordWindow(json("[]"), 7, 9));
    }

    @Test
    void devicesAndDefaultPathsComeFromSettings() {
        // Device names are trimmed and lower-cased, and a cuda device needs a numeric index; gpu,
        // an empty index and a non-numeric index are refused.
        assertEquals("cuda:1", NativeSpeechRuntimeSupervisor.configuredDevice(" CUDA:1 "));
        assertEquals("cpu", NativeSpeechRuntimeSupervisor.configuredDevice("cpu"));
        for (String refused : new String[] {null, "", "gpu", "cuda:", "cuda:x"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> NativeSpeechRuntimeSupervisor.configuredDevice(refused));
        }
        String home = System.getProperty("user.home");
        try {
            // Overriding user.home pins the fallback root used when LOCALAPPDATA is unset.
            System.setProperty("user.home", "/home/learner");
            System.setProperty("academic.native.speech.asr-model", "/models/asr.gguf");
            // A blank property counts as unset, so the translation model falls back to the default
            // under models/nvidia.
            System.setProperty("academic.native.speech.translation-model", " ");
            var config = NativeSpeechRuntimeConfig.defaults();
            Path root = Path.of(System.getenv().getOrDefault("LOCALAPPDATA",
                    "/home/learner/AppData/Local"), "NorlaTor", "Models");
            assertEquals(root.resolve("runtime/NeMoSpeech-0.1.0/bin/nemo-speech.exe"),
                    config.executable());
            assertEquals(Path.of("/models/asr.gguf"), config.asrModel());
            assertTrue(config.translationModel().startsWith(root.resolve("models/nvidia")));
            System.setProperty("academic.native.speech.asr-model", "/home/l/Dropbox/asr.gguf");
            // An explicit model path inside a Dropbox folder makes defaults() throw through the
            // storage policy.
            assertThrows(IllegalArgumentException.class, NativeSpeechRuntimeConfig::defaults);
        } finally {
            System.setProperty("user.home", home);
            System.clearProperty("academic.native.speech.asr-model");
            System.clearProperty("academic.native.speech.translation-model");
        }
    }
}
