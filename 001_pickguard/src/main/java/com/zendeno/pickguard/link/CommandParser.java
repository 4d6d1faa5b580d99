/*
 * Parses chat-style command text into a lowercase namespace, a name and an argument list, then
 * uses that parse to decide whether a message is one of the verify/discord commands or the
 * operator freeze-test command. Both matchers go through parseCommand, so its rules apply to every
 * match: one leading slash is stripped, the first colon splits namespace from name, and the first
 * token may be at most 128 characters. The alias helpers build deduplicated, lowercase,
 * insertion-ordered lists, and the built-in alias lists are fixed and unmodifiable.
 */
package com.zendeno.pickguard.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CommandParser {
    public static final class ParsedCommand {
        public final String prefix;
        public final String name;
        public final List<String> args;
        ParsedCommand(String prefix, String name, List<String> args) {
            this.prefix = prefix;
            this.name = name;
            this.args = args;
        }
    }

    public interface CommandFilter {
        boolean accepts(String commandName);
    }

    public static final List<String> verifyAliases =
            Collections.unmodifiableList(Arrays.asList("인증", "verify", "pgverify", "마크인증"));
    public static final List<String> discordAliases =
            Collections.unmodifiableList(Arrays.asList("디스코드", "discord", "디코"));
    /**
     * Static fields initialize in textual order, so verifyAliases and discordAliases must stay
     * above this line. Otherwise combineLists would see null, skip both lists and leave this one
     * empty. In the result, the verify names come first.
     */
    public static final List<String> allAliases =
            Collections.unmodifiableList(combineLists(verifyAliases, discordAliases));
    public static final List<String> rootAliases =
            Collections.unmodifiableList(Arrays.asList("pickguard", "pg"));
    /** `freeze-test` 하위 명령 별칭. */
    public static final List<String> freezeAliases =
            Collections.unmodifiableList(Arrays.asList("freeze-test", "freezetest", "대기테스트"));

    /** 선행 `/` 하나를 떼고 `namespace:이름` 과 인자로 나눈다. 형식이 맞지 않으면 null. */
    public static ParsedCommand parseCommand(String message) {
        if (message == null) return null;
        String body = message.trim();
        if (body.startsWith("/")) body = body.substring(1);
        // Trimming happens before the slash is stripped, so "/ verify" leaves a body that starts
        // with a space and is rejected instead of being parsed as "verify".
        if (body.isEmpty() || Character.isWhitespace(body.charAt(0))) return null;
        String[] parts = body.split("\\s+");
        // Only the command token is lowercased and arguments keep their case, so anything
        // comparing arguments must lowercase them itself, as isFreezeTestCommand does.
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (root.length() > 128) return null;
        String prefix = null;
        String commandName = root;
        // Only the first colon splits. "pickguardlink:verify" gives prefix "pickguardlink" and
        // name "verify", while ":verify" gives an empty but non-null prefix, which the matchers
        // treat as a foreign namespace.
        int colon = root.indexOf(':');
        if (colon >= 0) {
            prefix = root.substring(0, colon);
            commandName = root.substring(colon + 1);
        }
        // A trailing colon, as in "verify:", leaves an empty name and fails the parse.
        if (commandName.isEmpty()) return null;
        List<String> args = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) args.add(parts[i]);
        }
        return new ParsedCommand(prefix, commandName, args);
    }

    /**
     * 메시지가 인증/디스코드 명령인지 판정한다.
     *
     * 별칭(비었으면 기본 별칭)은 네임스페이스가 없거나 pickguardlink 일 때만 인정하고, 네임스페이스
     * 없는 이름이 필터에 걸리면 별칭으로 보지 않는다. 그 밖에는 추가 명령 목록과 비교하는데,
     * `:` 가 든 항목은 `namespace:이름` 전체가, 아니면 이름만 같아야 한다.
     */
    public static boolean matchesCommand(String message, Collection<String> aliases, Collection<String> extraCommandNames,
                                  CommandFilter pluginFilter) {
        ParsedCommand parsed = parseCommand(message);
        if (parsed == null) return false;
        Collection<String> acceptedAliases = aliases == null || aliases.isEmpty() ? allAliases : aliases;
        boolean aliasMatch = (parsed.prefix == null || "pickguardlink".equals(parsed.prefix))
                && containsAlias(acceptedAliases, parsed.name);
        // A namespaced alias is accepted without consulting the filter, but a bare alias counts
        // only when the filter does not accept it. Example: "/verify" with a filter that accepts
        // "verify" is not an alias match and falls through to the extra list.
        if (aliasMatch && (parsed.prefix != null || !passesFilter(pluginFilter, parsed.name))) return true;
        if (extraCommandNames == null) return false;
        // Rebuilds the lowercase first token for comparison with namespaced candidates; candidates
        // themselves are compared exactly as given, not lowercased.
        String commandName = parsed.prefix == null ? parsed.name : parsed.prefix + ":" + parsed.name;
        for (String candidate : extraCommandNames) {
            if (candidate == null || candidate.isEmpty()) continue;
            if (candidate.indexOf(':') >= 0) {
                if (candidate.equals(commandName)) return true;
            } else if (candidate.equals(parsed.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * `/pickguard freeze-test` 등 운영자 테스트 명령을 식별한다. 루트 별칭(비었으면
     * pickguard/pg)과 `freeze-test`|`freezetest`|`대기테스트` 하위 명령이 모두 맞아야 true다.
     *
     * @see #matchesCommand(String, Collection, Collection, CommandFilter) 같은 네임스페이스 규칙과
     *      필터 판정.
     */
    public static boolean isFreezeTestCommand(String message, Collection<String> rootAliases, CommandFilter pluginFilter) {
        ParsedCommand parsed = parseCommand(message);
        // The subcommand is required, so a bare "/pg" is never a freeze test.
        if (parsed == null || parsed.args.isEmpty()) return false;
        if (parsed.prefix != null && !"pickguardlink".equals(parsed.prefix)) return false;
        Collection<String> acceptedRoots = rootAliases == null || rootAliases.isEmpty()
                ? CommandParser.rootAliases : rootAliases;
        if (!containsAlias(acceptedRoots, parsed.name)) return false;
        if (parsed.prefix == null && passesFilter(pluginFilter, parsed.name)) return false;
        // Example: "/PG FreezeTest" parses to name "pg" and argument "FreezeTest", which
        // lowercases to "freezetest" and matches as long as the filter does not accept "pg".
        String subcommand = parsed.args.get(0).toLowerCase(Locale.ROOT);
        return freezeAliases.contains(subcommand);
    }

    /**
     * A missing filter, or one that throws, counts as not accepting, which keeps bare aliases
     * matchable.
     */
    private static boolean passesFilter(CommandFilter pluginFilter, String commandName) {
        if (pluginFilter == null) return false;
        try {
            return pluginFilter.accepts(commandName);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Turns configured alias strings into bare lowercase command names. Example: " //Verify now"
     * is trimmed, loses both slashes, keeps only the first word "Verify" and becomes "verify".
     * Entries that end up empty, exceed 64 characters, or start or end with a colon are dropped,
     * and duplicates keep their first position. At most 32 distinct aliases are kept and later
     * ones are ignored; null or empty input yields an empty list.
     */
    public static List<String> normalizeAliases(Collection<String> values) {
        if (values == null || values.isEmpty()) return Collections.emptyList();
        Set<String> seen = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null) continue;
            String alias = value.trim();
            while (alias.startsWith("/")) alias = alias.substring(1);
            alias = alias.trim();
            int whitespace = indexOfWhitespace(alias);
            if (whitespace >= 0) alias = alias.substring(0, whitespace);
            alias = alias.toLowerCase(Locale.ROOT);
            if (alias.isEmpty() || alias.length() > 64 || alias.startsWith(":") || alias.endsWith(":")) {
                continue;
            }
            seen.add(alias);
            if (seen.size() >= 32) break;
        }
        return Collections.unmodifiableList(new ArrayList<>(seen));
    }

    /** 명령 이름, 기본 별칭, 추가 별칭을 순서대로 중복 없이 합친다(앞의 둘은 소문자로). */
    public static List<String> mergeAliases(String commandName, Collection<String> baseAliases, List<String> extraAliases) {
        Set<String> merged = new LinkedHashSet<>();
        if (commandName != null && !commandName.trim().isEmpty()) {
            merged.add(commandName.trim().toLowerCase(Locale.ROOT));
        }
        if (baseAliases != null) {
            for (String alias : baseAliases) {
                if (alias != null && !alias.trim().isEmpty()) merged.add(alias.trim().toLowerCase(Locale.ROOT));
            }
        }
        // Extra aliases are added without trimming or lowercasing, unlike the command name and
        // base aliases.
        if (extraAliases != null) merged.addAll(extraAliases);
        return Collections.unmodifiableList(new ArrayList<>(merged));
    }

    /**
     * Builds an order-preserving union without duplicates; a null side is skipped and the returned
     * list is mutable.
     */
    public static List<String> combineLists(List<String> left, List<String> right) {
        Set<String> merged = new LinkedHashSet<>();
        if (left != null) merged.addAll(left);
        if (right != null) merged.addAll(right);
        return new ArrayList<>(merged);
    }

    /**
     * Aliases are lowercased here and the name is already lowercase from parseCommand, so
     * configured aliases match case-insensitively; null entries are skipped.
     */
    private static boolean containsAlias(Collection<String> aliases, String commandName) {
        for (String alias : aliases) {
            if (alias != null && alias.toLowerCase(Locale.ROOT).equals(commandName)) return true;
        }
        return false;
    }

    /**
     * Uses Character.isWhitespace, the same test parseCommand applies to the first character.
     */
    private static int indexOfWhitespace(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) return index;
        }
        return -1;
    }
}
