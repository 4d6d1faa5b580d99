/*
 * Builds the lines of a player lookup without sending them. In order: name and uuid, the link
 * line, first-played, first-seen and last-seen times, join count, verified time when linked, then
 * up to 5 recent IPs, up to 10 shared-IP accounts and up to 10 name-history entries. Each list
 * prints a "none" line when it is null or empty. The account and name lists add a "more" line for
 * the rest. All text comes from Messages keys, and every time is rendered by TimeFormatter
 * relative to now.
 */
package com.zendeno.pickguard.link;

import java.util.ArrayList;
import java.util.List;

public final class LookupReport {

    public static List<String> buildReport(LinkModels.PlayerProfile profile, Messages lang,
                                           TimeFormatter fmt, long now) {
        List<String> out = new ArrayList<String>();
        out.add(lang.formatKey("lookup-header", "name", profile.name));
        out.add(lang.formatKey("lookup-uuid", "uuid", profile.uuid));

        LinkModels.DiscordLink link = profile.link;
        // A link counts only when its discordId is non-blank, and the display name falls back to
        // the tag when the name is blank.
        if (link != null && !TextUtils.isBlank(link.discordId)) {
            String who = TextUtils.isBlank(link.discordName) ? link.discordTag : link.discordName;
            out.add(lang.formatKey("lookup-discord", "discord", who,
                    "tag", link.discordTag, "id", link.discordId));
        } else {
            out.add(lang.formatKey("lookup-discord-none"));
        }
        out.add(lang.formatKey("lookup-first-played", "time",
                Messages.raw(fmt.describeAgo(profile.firstPlayedAt, now))));
        out.add(lang.formatKey("lookup-first-seen", "time",
                Messages.raw(fmt.describeAgo(profile.firstSeenAt, now))));
        out.add(lang.formatKey("lookup-last-seen", "time",
                Messages.raw(fmt.describeAgo(profile.lastSeenAt, now))));
        // A missing join count is shown as 0.
        out.add(lang.formatKey("lookup-join-count",
                "count", profile.joinCount == null ? 0 : profile.joinCount.intValue()));
        // Uses the same linked test as above, so an unlinked profile shows no verified-at line.
        if (link != null && !TextUtils.isBlank(link.discordId)) {
            out.add(lang.formatKey("lookup-verified-at", "time",
                    Messages.raw(fmt.describeAgo(link.verifiedAt, now))));
        }

        // The header prints whenever the list is non-empty, even if every entry is then skipped as
        // null or blank.
        if (profile.recentIps == null || profile.recentIps.isEmpty()) {
            out.add(lang.formatKey("lookup-ips-none"));
        } else {
            out.add(lang.formatKey("lookup-ips-header"));
            int shown = 0;
            for (LinkModels.RecentIp entry : profile.recentIps) {
                if (entry == null || TextUtils.isBlank(entry.ip)) {
                    continue;
                }
                // The post-increment tests the old value, so the sixth usable entry breaks the
                // loop and at most five are shown. The IP list gets no "more" line.
                if (shown++ >= 5) {
                    break;
                }
                // A missing count is shown as 1.
                out.add(lang.formatKey("lookup-ip", "ip", entry.ip,
                        "time", Messages.raw(fmt.describeAgo(entry.at, now)),
                        "count", entry.count == null ? 1 : entry.count.intValue()));
            }
        }

        if (profile.sharedIpAccounts == null || profile.sharedIpAccounts.isEmpty()) {
            out.add(lang.formatKey("lookup-shared-none"));
        } else {
            out.add(lang.formatKey("lookup-shared-header"));
            int shown = 0;
            int skipped = 0;
            for (LinkModels.SharedIpAccount account : profile.sharedIpAccounts) {
                // Null accounts are counted as skipped only while the loop runs, which stops at
                // the cap.
                if (account == null) {
                    skipped++;
                    continue;
                }
                if (shown >= 10) {
                    break;
                }
                shown++;
                // An account without a name is shown by its uuid.
                String who = TextUtils.isBlank(account.name) ? account.uuid : account.name;
                // A non-blank linkedDiscordId chooses the linked line, which also shows that id.
                if (TextUtils.isBlank(account.linkedDiscordId)) {
                    out.add(lang.formatKey("lookup-shared-unlinked", "name", who, "uuid", account.uuid));
                } else {
                    out.add(lang.formatKey("lookup-shared-linked", "name", who,
                            "uuid", account.uuid, "id", account.linkedDiscordId));
                }
            }
            // The remainder is taken from the full list size less the null entries skipped before
            // the cap. Example: 12 accounts with one null first gives 10 shown and 1 more.
            int remaining = profile.sharedIpAccounts.size() - skipped - shown;
            if (remaining > 0) {
                out.add(lang.formatKey("lookup-more", "count", remaining));
            }
        }

        if (profile.nameHistory == null || profile.nameHistory.isEmpty()) {
            out.add(lang.formatKey("lookup-names-none"));
        } else {
            out.add(lang.formatKey("lookup-names-header"));
            int shown = 0;
            int skipped = 0;
            for (LinkModels.NameHistoryEntry entry : profile.nameHistory) {
                // Null entries and entries with a blank name are both skipped and counted.
                if (entry == null || TextUtils.isBlank(entry.name)) {
                    skipped++;
                    continue;
                }
                if (shown >= 10) {
                    break;
                }
                shown++;
                out.add(lang.formatKey("lookup-name", "name", entry.name,
                        "time", Messages.raw(fmt.describeAgo(entry.at, now))));
            }
            // As above, blank or null history entries skipped before the cap are left out of the
            // remainder.
            int remaining = profile.nameHistory.size() - skipped - shown;
            if (remaining > 0) {
                out.add(lang.formatKey("lookup-more", "count", remaining));
            }
        }
        return out;
    }
}
