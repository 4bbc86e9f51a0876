/*
 * Checks the MqttTools rules for topic names and filters, level-by-level matching including the
 * dollar-prefix exception, and MqttRot13's letter rotation, all without a broker.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MqttToolsTest {
    @Test
    void topicsHoldNoWildcardAndKeepTheStringBounds() {
        assertTrue(MqttTools.isValidTopic("a//b"));
        // The bound counts UTF-8 bytes: 65535 ASCII letters fit, while 32768 copies of the
        // two-byte é make 65536 bytes and fail.
        assertTrue(MqttTools.isValidTopic("a".repeat(65535)));
        assertFalse(MqttTools.isValidTopic("a".repeat(65536)));
        assertFalse(MqttTools.isValidTopic("\u00e9".repeat(32768)));
        // An empty topic, a NUL character or either wildcard makes a topic invalid, yet empty
        // levels as in "a//b" are allowed.
        assertFalse(MqttTools.isValidTopic(""));
        assertFalse(MqttTools.isValidTopic("a\0b"));
        assertFalse(MqttTools.isValidTopic("a/+"));
        assertFalse(MqttTools.isValidTopic("a/#"));
    }

    @Test
    void filtersTakeHashAloneAndLastAndPlusAsAWholeLevel() {
        assertTrue(MqttTools.isValidFilter("#"));
        assertTrue(MqttTools.isValidFilter("a/#"));
        assertTrue(MqttTools.isValidFilter("+/b/+"));
        // "/" is two empty levels and is valid. "#" must be a whole, last level, and "+" a whole
        // level.
        assertTrue(MqttTools.isValidFilter("/"));
        assertFalse(MqttTools.isValidFilter("a/#/b"));
        assertFalse(MqttTools.isValidFilter("a#"));
        assertFalse(MqttTools.isValidFilter("a/b+"));
        assertFalse(MqttTools.isValidFilter(""));
        assertFalse(MqttTools.isValidFilter("a\0"));
    }

    @Test
    void matchingGoesLevelByLevel() {
        assertTrue(MqttTools.isTopicMatchingFilter("a/b", "a/+"));
        assertTrue(MqttTools.isTopicMatchingFilter("a//b", "a/+/b"));
        // "#" also matches the level above it, so "a" matches "a/#".
        assertTrue(MqttTools.isTopicMatchingFilter("a", "a/#"));
        assertTrue(MqttTools.isTopicMatchingFilter("a/b/c", "#"));
        assertFalse(MqttTools.isTopicMatchingFilter("a/b/c", "a/+"));
        assertFalse(MqttTools.isTopicMatchingFilter("a", "a/b"));
        assertFalse(MqttTools.isTopicMatchingFilter("a/b", "a"));
        // A topic holding a wildcard never matches, and neither does a filter with "#" before its
        // end.
        assertFalse(MqttTools.isTopicMatchingFilter("a/+", "#"));
        assertFalse(MqttTools.isTopicMatchingFilter("a/b", "a/#/b"));
    }

    @Test
    void dollarTopicsEscapeFirstLevelWildcards() {
        // Wildcards in the first level skip topics starting with "$", while a literal "$SYS" level
        // matches them.
        assertFalse(MqttTools.isTopicMatchingFilter("$SYS/x", "#"));
        assertFalse(MqttTools.isTopicMatchingFilter("$SYS/x", "+/x"));
        assertTrue(MqttTools.isTopicMatchingFilter("$SYS/x", "$SYS/#"));
    }

    @Test
    void rot13WrapsLettersWithinTheirCaseAndPassesTheRestThrough() {
        MqttRot13 rot13 = new MqttRot13();
        String text = "Hello, World! azAZ 09 \u00e4";

        // Only ASCII letters rotate, wrapping within their case (z to m, Z to M); digits,
        // punctuation and ä pass through.
        assertEquals("Uryyb, Jbeyq! nmNM 09 \u00e4", rot13.rot13(text));
        // Rotating by 13 twice moves 26 places, the whole alphabet, so it gives back the input.
        assertEquals(text, rot13.rot13(rot13.rot13(text)));
    }
}
