package com.zendeno.pickguard;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats a player profile as chat lines in section order (header → uuid → discord →
 * firstPlayed/firstSeen/lastSeen → joinCount → verifiedAt → IPs → sharedAccounts → names)
 * with per-section caps and overflow lines.
 *
 * <p>Pure: input view + {@link Messages} + {@link TimeFmt} + an injectable "now", output the
 * lines. No Bukkit, no I/O.</p>
 */
public final class LookupFormatter {

    public static final int MAX_IPS = 5;
    public static final int MAX_SHARED = 10;
    public static final int MAX_NAMES = 10;

    private LookupFormatter() {}

    public static List<String> format(Models.LookupView v, Messages m, TimeFmt t, long now) {
        List<String> out = new ArrayList<String>();
        // Only the time strings are passed as trusted. Names, IPs and IDs go in as plain values,
        // so they stay escaped.
        out.add(m.format("lookup-header", "name", v.name));
        out.add(m.format("lookup-uuid", "uuid", v.uuid));

        Models.LinkView link = v.link;
        // A link with a blank discordId is treated as unlinked, which also hides the verified-at
        // line.
        boolean linked = link != null && !Texts.isBlank(link.discordId);
        if (linked) {
            // Uses the display name, or the tag when the name is blank.
            String who = Texts.isBlank(link.discordName) ? link.discordTag : link.discordName;
            out.add(m.format("lookup-discord", "discord", who, "tag", link.discordTag, "id", link.discordId));
        } else {
            out.add(m.format("lookup-discord-none"));
        }

        out.add(m.format("lookup-first-played", "time", Messages.trusted(t.at(v.firstPlayedAt, now))));
        out.add(m.format("lookup-first-seen", "time", Messages.trusted(t.at(v.firstSeenAt, now))));
        out.add(m.format("lookup-last-seen", "time", Messages.trusted(t.at(v.lastSeenAt, now))));
        // A missing joinCount prints 0; a missing IP count below prints 1.
        out.add(m.format("lookup-join-count", "count", v.joinCount == null ? 0 : v.joinCount));
        if (linked) {
            out.add(m.format("lookup-verified-at", "time", Messages.trusted(t.at(link.verifiedAt, now))));
        }

        // An empty list gets the same "none" line as a null one.
        if (v.recentIps != null && !v.recentIps.isEmpty()) {
            out.add(m.format("lookup-ips-header"));
            int shown = 0;
            for (Models.IpEntry ip : v.recentIps) {
                if (ip == null || Texts.isBlank(ip.ip)) continue;                 // malformed entry: skip, don't NPE
                // The post-increment caps output at MAX_IPS (5) lines, and the check runs only
                // after blank entries are skipped.
                if (shown++ >= MAX_IPS) break;                                    // count only entries rendered
                out.add(m.format("lookup-ip", "ip", ip.ip,
                        "time", Messages.trusted(t.at(ip.at, now)), "count", ip.count == null ? 1 : ip.count));
            }
        } else {
            out.add(m.format("lookup-ips-none"));
        }

        if (v.sharedIpAccounts != null && !v.sharedIpAccounts.isEmpty()) {
            out.add(m.format("lookup-shared-header"));
            int shown = 0, skipped = 0;
            for (Models.SharedAccount a : v.sharedIpAccounts) {
                if (a == null) { skipped++; continue; }                           // malformed entry: skip
                if (shown >= MAX_SHARED) break;                                   // count only entries rendered
                shown++;
                // An account without a name is shown by its UUID.
                String nm = Texts.isBlank(a.name) ? a.uuid : a.name;
                if (Texts.isBlank(a.linkedDiscordId)) {
                    out.add(m.format("lookup-shared-unlinked", "name", nm, "uuid", a.uuid));
                } else {
                    out.add(m.format("lookup-shared-linked", "name", nm, "uuid", a.uuid,
                            "id", a.linkedDiscordId));
                }
            }
            // Example: 14 entries with 10 rendered prints "4 more". The count comes from the list
            // size less the malformed entries skipped before the cap.
            int more = v.sharedIpAccounts.size() - skipped - shown;               // "… and N more" overflow
            if (more > 0) out.add(m.format("lookup-more", "count", more));
        } else {
            out.add(m.format("lookup-shared-none"));
        }

        if (v.nameHistory != null && !v.nameHistory.isEmpty()) {
            out.add(m.format("lookup-names-header"));
            int shown = 0, skipped = 0;
            for (Models.NameEntry e : v.nameHistory) {
                if (e == null || Texts.isBlank(e.name)) { skipped++; continue; }  // malformed entry: skip
                if (shown >= MAX_NAMES) break;                                    // count only entries rendered
                shown++;
                out.add(m.format("lookup-name", "name", e.name,
                        "time", Messages.trusted(t.at(e.at, now))));
            }
            int more = v.nameHistory.size() - skipped - shown;                    // "… and N more" overflow
            if (more > 0) out.add(m.format("lookup-more", "count", more));
        } else {
            out.add(m.format("lookup-names-none"));
        }
        return out;
    }
}
