/*
 * Builds tab-completion lists for the punishment commands from the argument currently being typed.
 * ADMIN offers its fixed subcommands and CONFIRM offers the sender's current code. The first
 * argument of other actions offers player names from a caller-supplied CompletionSource, and
 * TEMPBAN's second argument offers duration labels in the language of the alias used. Every list
 * goes through filterByPrefix.
 */
package com.zendeno.pickguard.punish;

import com.zendeno.pickguard.punish.PunishMessages.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class TabSuggestions {

    /**
     * Caller-supplied data for suggestions; getConfirmCode may return null when no code is
     * pending.
     */
    public interface CompletionSource {
        Collection<String> getKnownNames();

        Collection<String> getBannedNames();

        Collection<String> getRecentTargets();

        String getConfirmCode();
    }

    public static List<String> suggest(Action type, String alias, String[] args, CompletionSource source) {
        if (type == null || args == null || args.length == 0) return Collections.emptyList();
        // The last element is the partial word being completed, and current is its zero-based
        // position.
        String prefix = args[args.length - 1];
        int current = args.length - 1;

        if (type == Action.ADMIN) {
            if (current == 0) return filterByPrefix(Arrays.asList("status", "sync", "reload"), prefix);
            return Collections.emptyList();
        }
        if (type == Action.CONFIRM) {
            String code = current == 0 ? source.getConfirmCode() : null;
            if (current == 0 && code != null) return filterByPrefix(Collections.singletonList(code), prefix);
            return Collections.emptyList();
        }

        if (current == 0) {
            // The insertion-ordered set lists banned names or recent targets before known names and drops
            // exact duplicates.
            LinkedHashSet<String> names = new LinkedHashSet<>();
            if (type == Action.UNBAN) names.addAll(source.getBannedNames());
            if (type == Action.UNWARN || type == Action.WARNS) names.addAll(source.getRecentTargets());
            names.addAll(source.getKnownNames());
            return filterByPrefix(names, prefix);
        }
        if (type == Action.TEMPBAN && current == 1) {
            // If the alias resolves, via PunishMessages.commandLabel, to TEMPBAN's ASCII name
            // (ignoring case), English labels are offered, otherwise Korean ones. A prefix of "1"
            // then yields "1h" and "1d".
            String canonical = PunishMessages.commandLabel(alias, type);
            String[] labels = canonical.equalsIgnoreCase(Action.TEMPBAN.ascii)
                    ? DurationParser.englishLabels : DurationParser.koreanLabels;
            return filterByPrefix(Arrays.asList(labels), prefix);
        }
        return Collections.emptyList();
    }

    /**
     * Matching ignores case, but results keep their original casing and source order. A null
     * prefix matches everything.
     */
    public static List<String> filterByPrefix(Collection<String> values, String prefix) {
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null) continue;
            if (value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) out.add(value);
            // The size check runs after the add, so at most 50 suggestions are returned.
            if (out.size() >= 50) break;
        }
        return out;
    }

}
