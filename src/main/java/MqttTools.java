/*
 * Validates MQTT topic names and filters, and matches a topic against a filter under the wildcard
 * rules for + and #. The ConsoleOut and ROT13 units use it to check requested filters and to route
 * arrivals.
 */
import java.nio.charset.StandardCharsets;

final class MqttTools {
    private MqttTools() {
    }

    static boolean isValidTopic(String topic) {
        return hasValidLength(topic) && !topic.contains("+") && !topic.contains("#");
    }

    static boolean isValidFilter(String filter) {
        if (!hasValidLength(filter))
            return false;

        // The -1 limit keeps empty levels, so a/b/ gives three levels with an empty last one, and
        // a/#/b fails because # is not the last level.
        String[] levels = filter.split("/", -1);

        for (int index = 0; index < levels.length; ++index) {
            String level = levels[index];

            // "#" must stand alone and be the last level
            if (level.contains("#") && (!level.equals("#") || index != levels.length - 1))
                return false;

            // "+" must occupy a whole level
            if (level.contains("+") && !level.equals("+"))
                return false;
        }

        return true;
    }

    static boolean isTopicMatchingFilter(String topic, String filter) {
        if (!isValidTopic(topic) || !isValidFilter(filter))
            return false;

        // Topics starting with "$" are not matched by wildcards at the first level
        if (topic.startsWith("$") && !filter.startsWith("$"))
            return false;

        String[] topicLevels = topic.split("/", -1);
        String[] filterLevels = filter.split("/", -1);

        int topicIndex = 0;

        for (String filterLevel : filterLevels) {
            // A trailing # matches the rest, including nothing: topic a/b against a/b/# reaches #
            // after two levels and returns true.
            if (filterLevel.equals("#"))
                return true;

            if (topicIndex == topicLevels.length)
                return false;

            if (!filterLevel.equals("+") && !filterLevel.equals(topicLevels[topicIndex]))
                return false;

            ++topicIndex;
        }

        // Every topic level must be consumed: a/b/c against a/+ ends at index 2 of 3 and fails.
        return topicIndex == topicLevels.length;
    }

    // Non-empty, no NUL character and at most 65535 bytes in UTF-8
    private static boolean hasValidLength(String value) {
        // Null is tested first so the later calls never see it; the limit counts UTF-8 bytes,
        // matching MQTT's two-byte string length prefix.
        return value != null
                && !value.isEmpty()
                && !value.contains("\0")
                && value.getBytes(StandardCharsets.UTF_8).length <= 65535;
    }
}
