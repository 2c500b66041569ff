/*
 * Renders configuration log sections into one framed text block: an optional logo, a full-width
 * dash line, each section as a centred title bar followed by its key and value lines, and a
 * closing dash line. Sections sharing a name are first merged into one, which keeps the lowest
 * priority and combines their properties, with later duplicate keys winning. The merged sections
 * are then sorted by priority and name. The text is returned to the caller rather than logged
 * here.
 */
package io.oblevik.common.logger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
class ConfigurationPrinter {

    private static final int FRAME_WIDTH = 185;

    /**
     * Removes the two-character border on each side: 185 - 4 = 181, which leaves (181 - 3) / 2 =
     * 89 for each of the two columns.
     */
    private static final int CONTENT_WIDTH = FRAME_WIDTH - 2 * 2;

    // two columns separated by " : "
    private static final int COLUMN_WIDTH = (CONTENT_WIDTH - 3) / 2;

    private static final String SEPARATOR = "-";

    private static final String FRAME_LEFT = SEPARATOR + " ";

    private static final String FRAME_RIGHT = " " + SEPARATOR;

    /**
     * A line of 185 dashes, as wide as each section title bar.
     */
    private static final String CONFIGURATION_SEPARATOR = SEPARATOR.repeat(FRAME_WIDTH);

    private static final int WORD_SPACING = 2;

    private final LogoProvider logoProvider;

    String print(List<ConfigurationLoggerSection> sections) {
        StringBuilder content = new StringBuilder("\n");
        printLogo(content);
        printConfigurationSeparator(content);
        printSections(content, sections);
        printConfigurationSeparator(content);

        return content.toString();
    }

    private void printConfigurationSeparator(StringBuilder content) {
        content
                .append(CONFIGURATION_SEPARATOR)
                .append("\n");
    }

    private void printLogo(StringBuilder content) {
        // Without a logo, nothing is appended, not even a blank line.
        logoProvider.getLogo()
                .ifPresent(logo -> content.append(logo).append("\n"));
    }

    private void printSections(StringBuilder content, List<ConfigurationLoggerSection> sections) {
        // Merging must come before sorting so that each merged section sorts by the smallest
        // priority of its parts.
        List<ConfigurationLoggerSection> mergedSections = mergeDuplicatedSections(sections);
        List<ConfigurationLoggerSection> sortedMergedSections = sortSections(mergedSections);

        for (ConfigurationLoggerSection section : sortedMergedSections) {
            printSectionSeparator(content, section.getName());
            // Properties print in the merged section's HashMap order, not in the order a section
            // built them.
            for (Map.Entry<String, Object> property : section.getProperties().entrySet()) {
                printSectionProperty(content, property.getKey(), property.getValue());
            }
        }
    }

    private List<ConfigurationLoggerSection> mergeDuplicatedSections(List<ConfigurationLoggerSection> sections) {
        Map<String, List<ConfigurationLoggerSection>> groupedByNameSections = sections.stream()
                .collect(Collectors.groupingBy(ConfigurationLoggerSection::getName));

        return groupedByNameSections.entrySet()
                .stream()
                .map(this::mergeSectionsGroupedByName)
                .collect(Collectors.toList());

    }

    private InternalConfigurationLoggerSection mergeSectionsGroupedByName(Map.Entry<String, List<ConfigurationLoggerSection>> entry) {

        // The fold starts from a fresh section and merge mutates and returns it; priorities
        // MAX_VALUE and -1 merge to -1. The second merge serves only as the combiner, which
        // sequential streams do not call.
        return entry.getValue()
                .stream()
                .reduce(new InternalConfigurationLoggerSection(entry.getKey()),
                        InternalConfigurationLoggerSection::merge,
                        InternalConfigurationLoggerSection::merge);
    }

    private List<ConfigurationLoggerSection> sortSections(List<ConfigurationLoggerSection> sections) {
        // Equal priorities fall back to alphabetical order of names.
        Comparator<ConfigurationLoggerSection> comparator = Comparator
                .comparing(ConfigurationLoggerSection::getPriority)
                .thenComparing(ConfigurationLoggerSection::getName);
        return sections.stream()
                .sorted(comparator)
                .toList();
    }

    private static void printSectionSeparator(StringBuilder content, String header) {
        // The title is centred and the right side gets the odd dash. "Application" (11 chars) gets
        // (185 - 11 - 2) / 2 = 86 dashes on each side. "Hardlink deduplication" (22 chars) gets 80
        // on the left and 185 - (80 + 2 + 22) = 81 on the right. Titles longer than 183 characters
        // make the padding negative, and String.repeat then throws.
        int leftPaddingSize = (FRAME_WIDTH - header.length() - WORD_SPACING) / 2;
        int rightPaddingSize = FRAME_WIDTH - (leftPaddingSize + WORD_SPACING + header.length());
        content
                .append(SEPARATOR.repeat(leftPaddingSize))
                .append(" ")
                .append(header)
                .append(" ")
                .append(SEPARATOR.repeat(rightPaddingSize))
                .append("\n");
    }

    /**
     * Each line is 2 + 89 + 3 + 89 + 2 = 185 wide, with the key right-aligned and the value
     * left-aligned. Padding never truncates, so a longer key or value widens its line.
     */
    private void printSectionProperty(StringBuilder content, String key, Object value) {

        content
                .append(FRAME_LEFT)
                .append(StringUtils.leftPad(key, COLUMN_WIDTH))
                .append(" : ")
                .append(StringUtils.rightPad(String.valueOf(value), COLUMN_WIDTH))
                .append(FRAME_RIGHT)
                .append("\n");
    }

    @RequiredArgsConstructor
    private static class InternalConfigurationLoggerSection implements ConfigurationLoggerSection {

        private final String name;

        private int priority = Integer.MAX_VALUE;

        private final Map<String, Object> properties = new HashMap<>();

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public Map<String, Object> getProperties() {
            return properties;
        }

        /**
         * Mutates this instance in place; the properties of later sections overwrite earlier ones
         * with the same key.
         */
        private InternalConfigurationLoggerSection merge(ConfigurationLoggerSection section) {
            priority = Math.min(priority, section.getPriority());
            this.properties.putAll(section.getProperties());
            return this;
        }
    }

}
