package com.zendeno.pickguard.punish;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Korean messages the punish plugin writes to the console and to players.
 *
 * <p>Lines that carry free text are capped at 256 characters via
 * {@link ChatText#truncate}.
 */
public final class PunishMessages {

    /** The commands the plugin answers to. */
    public enum Action {
        /**
         * Each constant holds two labels and an optional third, and parse accepts any of them
         * without regard to case; alias is null for every constant except CONFIRM.
         */
        WARN("경고", "pgwarn", null),
        UNWARN("경고취소", "pgunwarn", null),
        WARNS("경고확인", "pgwarns", null),
        TEMPBAN("임시차단", "pgtempban", null),
        BAN("영구차단", "pgban", null),
        UNBAN("차단해제", "pgunban", null),
        CONFIRM("처벌확인", "pgconfirm", "pgok"),
        /** The admin command. */
        ADMIN("pgpunish", "처벌플러그인", null);

        public final String korean;
        public final String ascii;
        public final String alias;

        Action(String korean, String ascii, String alias) {
            this.korean = korean;
            this.ascii = ascii;
            this.alias = alias;
        }

        /** Parses a command label, ignoring any "namespace:" prefix; null if unknown. */
        public static Action parse(String dispatchKey) {
            if (dispatchKey == null) {
                return null;
            }
            String command = dispatchKey;
            // Only the text after the first ':' is compared, so "pickguard:pgban" and "pgban"
            // resolve to the same constant.
            int colon = command.indexOf(':');
            if (colon >= 0) {
                command = command.substring(colon + 1);
            }
            // Constants are tried in declaration order and the first label match wins, so a label
            // shared by two constants would always resolve to the earlier one.
            for (Action action : values()) {
                if (action.korean.equalsIgnoreCase(command)
                        || action.ascii.equalsIgnoreCase(command)
                        || (action.alias != null && action.alias.equalsIgnoreCase(command))) {
                    return action;
                }
            }
            return null;
        }
    }

    /** What a ban is keyed on. */
    public enum TargetType {
        /**
         * punishNotice and blockedAccessMessage test only for IP and NAME; UUID and any other
         * value are handled as an account ban.
         */
        UUID, NAME, IP
    }

    /** Strips everything up to the first ':' from the command label; the action's Korean name if null. */
    public static String commandLabel(String label, Action action) {
        if (label == null) {
            return action.korean;
        }
        // Example: "pickguard:경고" gives "경고"; text without a colon comes back unchanged.
        int colon = label.indexOf(':');
        return colon >= 0 ? label.substring(colon + 1) : label;
    }

    // ---------- usage ----------

    /**
     * Korean usage lines for a command. The first line shows the command label
     * that was used.
     */
    public static List<String> usageLines(Action action, String label) {
        // The label argument is the raw label given to commandLabel, so a null label falls back
        // to the action's korean name.
        String command = "/" + commandLabel(label, action);
        String head = "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] ";
        List<String> lines = new ArrayList<>();
        // action must not be null, because a switch on a null enum throws NullPointerException;
        // ADMIN, which has no case of its own, takes the default line.
        switch (action) {
            case WARN:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <닉네임> <사유>");
                break;
            case BAN:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <닉네임> <사유>");
                break;
            case UNBAN:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <닉네임> [사유]");
                break;
            case TEMPBAN:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <닉네임> <기간> <사유>");
                lines.add("\u00A77기간 예: \u00A7f30분 \u00A78· \u00A7f12시간 \u00A78· \u00A7f7일 \u00A78· \u00A7f2주");
                break;
            case CONFIRM:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <코드>");
                lines.add("\u00A77\uD655\uC778\uC774 \uD544\uC694\uD55C \uCC98\uBC8C\uC744 \uD558\uBA74 4\uAE00\uC790 \uCF54\uB4DC\uAC00 \uB098\uC640\uC694.");
                break;
            case WARNS:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <닉네임>");
                break;
            case UNWARN:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <닉네임> [경고 번호]");
                lines.add("\u00A77번호를 비우면 가장 최근 경고를 취소해요.");
                break;
            default:
                lines.add(head + "\u00A7r\u00A7e사용법: \u00A7f" + command + " <status | sync | reload>");
                break;
        }
        return lines;
    }

    // ---------- simple 1-line feedback ----------

    /** Reply when the PickGuard server cannot be reached. */
    public static List<String> connectFailedLines() {
        List<String> lines = new ArrayList<>(2);
        lines.add("\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uD53D\uAC00\uB4DC \uC11C\uBC84\uC5D0 \uC5F0\uACB0\uD560 \uC218 \uC5C6\uC5B4\uC694. \uC7A0\uC2DC \uB4A4 \uB2E4\uC2DC \uD574 \uC8FC\uC138\uC694.");
        lines.add("\u00A77\uC774\uBBF8 \uC788\uB358 \uCC28\uB2E8\uC740 \uACC4\uC18D \uB9C9\uACE0 \uC788\uC5B4\uC694. \uAE09\uD558\uBA74 \u00A7f/kick\u00A77 \uC73C\uB85C \uBA3C\uC800 \uB0B4\uBCF4\uB0B4 \uC8FC\uC138\uC694.");
        return lines;
    }

    /**
     * Math.max keeps the shown wait at 1 or more, so a zero or negative count never appears.
     */
    public static String cooldownMessage(long seconds) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uB108\uBB34 \uBE68\uB9AC \uC4F0\uACE0 \uC788\uC5B4\uC694. " + Math.max(1, seconds)
                + "\uCD08 \uB4A4\uC5D0 \uB2E4\uC2DC \uD574 \uC8FC\uC138\uC694.";
    }

    public static String notFoundMessage(String nick) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c" + clipForDisplay(nick)
                + " \uB2D8\uC744 \uCC3E\uC744 \uC218 \uC5C6\uC5B4\uC694. \uB2C9\uB124\uC784 \uCCA0\uC790\uB97C \uD655\uC778\uD574 \uC8FC\uC138\uC694.";
    }

    public static String lookupFailedMessage(String nick) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uC9C0\uAE08\uC740 " + clipForDisplay(nick)
                + " \uB2D8\uC758 \uACC4\uC815\uC744 \uD655\uC778\uD560 \uC218 \uC5C6\uC5B4\uC694. \uC7A0\uC2DC \uB4A4 \uB2E4\uC2DC \uD574 \uC8FC\uC138\uC694.";
    }

    /** The nick already has a permanent ban; {@code id} is its ban number. */
    public static String alreadyBannedMessage(String nick, int id) {
        String nickText = clipForDisplay(nick);
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c" + nickText + " \uB2D8\uC740 \uC774\uBBF8 \uC601\uAD6C \uCC28\uB2E8\uB3FC \uC788\uC5B4\uC694 (#"
                + id + "). \uBC14\uAFB8\uB824\uBA74 \uBA3C\uC800 \u00A7f/\uCC28\uB2E8\uD574\uC81C " + nickText + "\u00A7c \uB97C \uD574 \uC8FC\uC138\uC694.";
    }

    // ---------- warnings ----------

    /** OP warning block: identity line + the confirm-code hint. */
    public static List<String> opWarningLines(String nick, String code, boolean console) {
        List<String> lines = new ArrayList<>();
        lines.add("\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A76" + clipForDisplay(nick) + " \uB2D8\uC740 \uC774 \uC11C\uBC84\uC758 OP \uC608\uC694.");
        lines.add(confirmHint("\u00A77\uC815\uB9D0 \uCC98\uBC8C\uD558\uB824\uBA74", code, console));
        return lines;
    }

    /** Shared-IP warning block: not banned itself, but kept out by another account's same-IP ban. */
    public static List<String> sharedIpWarningLines(String nick, int id, String code, boolean console) {
        List<String> lines = new ArrayList<>();
        lines.add("\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7e" + clipForDisplay(nick)
                + " \uB2D8\uC740 \uCC28\uB2E8\uB418\uC9C0 \uC54A\uC558\uC5B4\uC694. \uB2E4\uB9CC \uAC19\uC740 IP \uB85C \uC811\uC18D\uD55C \uB2E4\uB978 \uACC4\uC815\uC758 \uCC28\uB2E8(#"
                + id + ") \uB54C\uBB38\uC5D0 \uB4E4\uC5B4\uC624\uC9C0 \uBABB\uD574\uC694.");
        lines.add(confirmHint("\u00A77\uC774 \uACC4\uC815\uB9CC \uADF8 \uCC28\uB2E8\uC5D0\uC11C \uBE7C\uB824\uBA74", code, console));
        return lines;
    }

    /**
     * When console is true, lead is ignored and the line names pgok without a slash or the
     * bracketed green text; otherwise lead opens the line.
     */
    public static String confirmHint(String lead, String code, boolean console) {
        if (console) {
            return "\u00A77\uACC4\uC18D\uD558\uB824\uBA74 60\uCD08 \uC548\uC5D0 pgok " + code + " \uB97C \uC785\uB825\uD574 \uC8FC\uC138\uC694.";
        }
        return lead + " 60\uCD08 \uC548\uC5D0 \u00A7f/\uCC98\uBC8C\uD655\uC778 " + code + "\u00A77 \uB97C \uC785\uB825\uD558\uAC70\uB098 "
                + "\u00A7a[\uD655\uC778]" + "\u00A77 \uC744 \uB20C\uB7EC \uC8FC\uC138\uC694.";
    }

    public static String notBlockedMessage(String nick) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7e" + clipForDisplay(nick) + " \uB2D8\uC740 \uCC28\uB2E8\uB3FC \uC788\uC9C0 \uC54A\uC544\uC694.";
    }

    /**
     * Same floor of 1 second as cooldownMessage.
     */
    public static String warnCooldownMessage(long seconds) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uAC19\uC740 \uC0AC\uB78C\uC5D0\uAC8C\uB294 1\uBD84\uC5D0 \uD55C \uBC88\uB9CC \uACBD\uACE0\uD560 \uC218 \uC788\uC5B4\uC694. "
                + Math.max(1, seconds) + "\uCD08 \uB4A4\uC5D0 \uB2E4\uC2DC \uD574 \uC8FC\uC138\uC694.";
    }

    public static String noWarningToCancelMessage(String nick) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7e" + clipForDisplay(nick) + " \uB2D8\uC740 \uCDE8\uC18C\uD560 \uACBD\uACE0\uAC00 \uC5C6\uC5B4\uC694.";
    }

    public static String warnNumberMissingMessage(String nick, int number) {
        String nickText = clipForDisplay(nick);
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c" + nickText + " \uB2D8\uC5D0\uAC8C \uACBD\uACE0 #" + number
                + " \uAC00 \uC5C6\uC5B4\uC694. \u00A7f/\uACBD\uACE0\uD655\uC778 " + nickText + "\u00A7c \uC73C\uB85C \uBC88\uD638\uB97C \uD655\uC778\uD574 \uC8FC\uC138\uC694.";
    }

    /** A plain Korean 1-line message for the generic failure sentences. */
    public static String plainMessage(String message) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c" + clipForDisplay(message);
    }

    // ---------- server error code -> Korean 1-line message ----------

    /**
     * Maps a machine-readable server {@code code} to a Korean message.
     * {@code detail} is the free-form text from the server (sometimes carrying a
     * number we need), {@code count} is the wait in seconds for a rate limit.
     * Unknown codes fall back to the server's own text.
     */
    public static String errorMessage(String code, String detail, Integer count, String nick, Integer warnNumber) {
        // A null code becomes empty, matches no case and ends in the generic reply.
        String c = code == null ? "" : code;
        if ("not_found".equals(c)) {
            // A player who never joined this server also reads as not_found; explain that instead.
            if (detail != null && detail.contains("들어온 적이 없어")) {
                return unseenAccountMessage(nick);
            }
            return notFoundMessage(nick);
        }
        if ("lookup_failed".equals(c)) {
            return lookupFailedMessage(nick);
        }
        if ("bad_duration".equals(c)) {
            return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uAE30\uAC04\uC744 \uC54C\uC544\uBCF4\uC9C0 \uBABB\uD588\uC5B4\uC694. \u00A7f30\uBD84\u00A7c, \u00A7f12\uC2DC\uAC04\u00A7c, \u00A7f7\uC77C\u00A7c, \u00A7f2\uC8FC\u00A7c \uCC98\uB7FC \uC801\uC5B4 \uC8FC\uC138\uC694 (1\uBD84 ~ 365\uC77C).";
        }
        if ("self".equals(c)) {
            return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uC790\uAE30 \uC790\uC2E0\uC740 \uCC98\uBC8C\uD560 \uC218 \uC5C6\uC5B4\uC694.";
        }
        if ("bad_reason".equals(c)) {
            return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uC0AC\uC720\uB97C \uC801\uC5B4 \uC8FC\uC138\uC694 (200\uC790\uAE4C\uC9C0).";
        }
        if ("not_banned".equals(c)) {
            return notBlockedMessage(nick);
        }
        if ("no_warnings".equals(c)) {
            return noWarningToCancelMessage(nick);
        }
        if ("disabled".equals(c)) {
            return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c\uB9C8\uC778\uD06C\uB798\uD504\uD2B8 \uACBD\uACE0 \uBC0F \uCC28\uB2E8 \uC2DC\uC2A4\uD15C\uC774 \uAEBC\uC838 \uC788\uC5B4\uC694. \uD53D\uAC00\uB4DC \uB300\uC2DC\uBCF4\uB4DC\uC5D0\uC11C \uCF1C \uC8FC\uC138\uC694.";
        }
        if ("already_perm".equals(c)) {
            // The ban number is read only from digits directly after the first '#'; without them
            // the server's detail, or the code itself, is shown.
            int id = parseNumber(detail, "#");
            return id > 0 ? alreadyBannedMessage(nick, id) : plainMessage(detail != null ? detail : c);
        }
        // Without warnNumber this code gets no special text and falls through to the generic
        // reply.
        if ("warn_not_found".equals(c) && warnNumber != null) {
            return warnNumberMissingMessage(nick, warnNumber);
        }
        if ("cooldown".equals(c)) {
            // Both rate-limit codes prefer the explicit count and only then look for a number in
            // detail.
            return warnCooldownMessage(durationOf(count, detail));
        }
        if ("limited".equals(c)) {
            return cooldownMessage(durationOf(count, detail));
        }
        // A null or blank detail gives a fixed sentence carrying the code, e.g. code "oops" ends
        // in "(oops)".
        return plainMessage(detail != null && !detail.trim().isEmpty() ? detail : "요청을 처리하지 못했어요 (" + c + ")");
    }

    /**
     * Reads a wait duration in seconds: the explicit {@code retryAfter} if
     * positive, else the first "N초" number in {@code detail}, else 10.
     */
    static long durationOf(Integer retryAfter, String detail) {
        // Only a positive retryAfter is used; zero or negative falls through to the text.
        if (retryAfter != null && retryAfter > 0) {
            return retryAfter;
        }
        if (detail != null) {
            // find() takes the first match, e.g. "45초 뒤" gives 45.
            Matcher matcher = digitPattern.matcher(detail);
            if (matcher.find()) {
                return Long.parseLong(matcher.group(1));
            }
        }
        // Neither source gave a wait, so 10 seconds is assumed.
        return 10;
    }

    /**
     * At most six digits, so Long.parseLong cannot overflow. A longer run matches only its last
     * six digits: "1234567초" reads as 234567.
     */
    private static final Pattern digitPattern = Pattern.compile("(\\d{1,6})초");

    /**
     * Finds the first number in {@code text}, optionally right after a marker like
     * {@code "#"}. Returns -1 when absent. At most 9 digits are read, so it never overflows.
     */
    static int parseNumber(String text, String marker) {
        if (text == null) {
            return -1;
        }
        int start = 0;
        if (marker != null) {
            // Only the first marker counts, and the number must start right after it, so "# 5"
            // gives -1.
            int at = text.indexOf(marker);
            if (at < 0) {
                return -1;
            }
            start = at + marker.length();
        } else {
            // With no marker, skip ahead to the first digit anywhere in the text.
            while (start < text.length() && !Character.isDigit(text.charAt(start))) {
                start++;
            }
        }
        int end = start;
        // Nine digits top out at 999,999,999, below Integer.MAX_VALUE, so parseInt cannot
        // overflow; further digits are dropped, e.g. "#1234567890" gives 123456789.
        while (end < text.length() && end - start < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        // No digit at the start position means -1, which errorMessage treats as absent through its
        // id > 0 test.
        if (end == start) {
            return -1;
        }
        return Integer.parseInt(text.substring(start, end));
    }

    /**
     * The nick has never joined this server, so it cannot be found; Bedrock
     * accounts can be punished after joining once.
     */
    public static String unseenAccountMessage(String nick) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7c" + clipForDisplay(nick)
                + " \uB2D8\uC740 \uC774 \uC11C\uBC84\uC5D0 \uB4E4\uC5B4\uC628 \uC801\uC774 \uC5C6\uC5B4\uC11C \uCC3E\uC744 \uC218 \uC5C6\uC5B4\uC694. \uBCA0\uB4DC\uB77D \uACC4\uC815\uC740 \uD55C \uBC88 \uB4E4\uC5B4\uC628 \uB4A4\uC5D0 \uCC98\uBC8C\uD560 \uC218 \uC788\uC5B4\uC694.";
    }

    // ---------- ban confirmation ----------

    /**
     * Warning shown before a ban that also reaches other accounts: linked
     * sub-accounts, accounts on the same IP ({@code sharedExtra} more not listed),
     * staff/OP accounts that are left out, and Discord accounts
     * ({@code discordCount} in total), followed by the confirm hint.
     */
    public static List<String> linkedAccountsWarning(List<String> linkedNicks, List<String> sharedIpNicks,
                                                     int sharedExtra,
                                                     List<String> opNicks,
                                                     List<String> discordNicks, int discordCount,
                                                     boolean sharedDevice, String code, boolean console) {
        List<String> lines = new ArrayList<>();
        lines.add("\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A76\uC7A0\uAE50\uB9CC\uC694! \uC774 \uCC28\uB2E8\uC740 \uB2E4\uB978 \uACC4\uC815\uC5D0\uB3C4 \uC601\uD5A5\uC744 \uC918\uC694.");
        // A list with a single nick gets no line; only two or more are listed.
        if (linkedNicks != null && linkedNicks.size() >= 2) {
            lines.add("\u00A77\uC5F0\uACB0\uB41C \uBD80\uACC4\uC815\uB3C4 \uAC19\uC774 \uB9C9\uD600\uC694: \u00A7f" + joinNames(linkedNicks, 8, 0));
        }
        // The count adds the listed nicks and sharedExtra, with a negative sharedExtra read as 0.
        // Example: 3 listed and 5 extra shows 8.
        int ipTotal = (sharedIpNicks == null ? 0 : sharedIpNicks.size()) + Math.max(0, sharedExtra);
        if (ipTotal > 0) {
            lines.add("\u00A77\uAC19\uC740 IP \uB85C \uC811\uC18D\uD55C \uACC4\uC815 " + ipTotal + "\uAC1C\uB3C4 \uAC19\uC774 \uB9C9\uD600\uC694: \u00A7f"
                    + joinNames(sharedIpNicks, 8, sharedExtra));
        }
        if (opNicks != null && !opNicks.isEmpty()) {
            lines.add("\u00A77\uC6B4\uC601\uC9C4 \u00B7 OP \uACC4\uC815 \u00A7f" + joinNames(opNicks, 8, 0)
                    + "\u00A77 \uC740(\uB294) \uB9C9\uC9C0 \uC54A\uACE0 \uBE7C \uB46C\uC694.");
        }
        // The hidden Discord count is discordCount minus the listed entries, floored at 0. The
        // line appears only when discordCount is positive, even if discordNicks has entries.
        int discordListed = (discordNicks == null ? 0 : discordNicks.size());
        if (discordCount > 0) {
            lines.add("\u00A77\uAC19\uC740 IP \uACC4\uC815\uC758 \uB514\uC2A4\uCF54\uB4DC \uACC4\uC815 " + discordCount + "\uBA85\uB3C4 \uCC28\uB2E8\uD574\uC694: \u00A7f"
                    + joinNames(discordNicks, 8, Math.max(0, discordCount - discordListed)));
        }
        if (sharedDevice) {
            lines.add("\u00A77\uC5EC\uB7EC \uC0AC\uB78C\uC774 \uC4F0\uB294 IP \uC77C \uC218 \uC788\uC5B4\uC694 (PC\uBC29 \u00B7 \uD559\uAD50 \u00B7 \uD504\uB85D\uC2DC).");
        }
        lines.add(confirmHint("\u00A77\uACC4\uC18D\uD558\uB824\uBA74", code, console));
        // Clip every line to 256 characters.
        List<String> clipped = new ArrayList<>(lines.size());
        for (String line : lines) {
            clipped.add(ChatText.truncate(line, 256));
        }
        return clipped;
    }

    /**
     * Joins nick strings with {@code ", "}. Caps both the count shown and the total
     * character length; once either budget runs out the remainder is folded into
     * the {@code 외 N개} tail ({@code extra} hidden nicks are counted too). Each
     * nick is clipped to 32 characters.
     */
    static String joinNames(List<String> names, int maxShown, int extra) {
        // The budget covers names and separators only; the tail is added after the loop and is not
        // counted, so the result can exceed 160.
        final int maxChars = 160;
        StringBuilder out = new StringBuilder();
        int shown = 0;
        int total = names == null ? 0 : names.size();
        if (names != null) {
            for (String raw : names) {
                if (shown >= maxShown) {
                    break;
                }
                String nick = ChatText.truncate(raw, 32);
                // The +2 reserves a separator even for the first nick. With 32-character nicks,
                // four take 134 characters and 134 + 32 + 2 = 168 > 160, so the fifth ends the
                // loop.
                if (out.length() + nick.length() + 2 > maxChars) {
                    // This is break, not continue: once a nick does not fit, shorter later nicks
                    // are not tried and all of them go into the tail count.
                    break;
                }
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(nick);
                shown++;
            }
        }
        // Example: 10 names, maxShown 8, extra 3 gives 8 shown and a tail of 2 + 3 = 5. A null
        // list counts only extra.
        int remaining = (total - shown) + Math.max(0, extra);
        if (remaining > 0) {
            out.append(" \u00A77" + "외 " + remaining + "개");
        }
        return out.toString();
    }

    // ---------- ban results ----------

    public static String permanentBanMessage(String nick, int id) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7a" + clipForDisplay(nick) + " \uB2D8\uC744 \uC601\uAD6C \uCC28\uB2E8\uD588\uC5B4\uC694 \u00A78(#" + id + ")\u00A7a.";
    }

    public static String tempBanMessage(String nick, String humanDuration, int id, String untilUtc) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7a" + clipForDisplay(nick) + " \uB2D8\uC744 "
                + humanDuration + " \uB3D9\uC548 \uCC28\uB2E8\uD588\uC5B4\uC694 \u00A78(#" + id + ", " + clipForDisplay(untilUtc) + "\uAE4C\uC9C0)\u00A7a.";
    }

    /**
     * How far a ban reaches: accounts, nickname and IPs, plus the IPs that are
     * still waiting for a check when {@code pendingIps} > 0.
     */
    public static String scopeSummary(int accountKeys, int ipKeys, int pendingIps) {
        String line = "\u00A77\uB9C9\uC740 \uBC94\uC704: \u00A7f\uACC4\uC815 " + accountKeys
                + "\uAC1C \u00A78\u00B7 \u00A7f\uB2C9\uB124\uC784 \u00A78\u00B7 \u00A7fIP " + ipKeys + "\uAC1C";
        // The pending part is added only for a positive count.
        if (pendingIps > 0) {
            line += " \u00A78\u00B7 \u00A7eIP " + pendingIps + "\uAC1C \uD655\uC778 \uB300\uAE30";
        }
        return line;
    }

    /** IPs that are not blocked because they are tunnel addresses. */
    public static String tunnelIpMessage(int tunnelCount) {
        return "\u00A77IP: \u00A7e" + "터널 주소라 막지 않음 \u00A78(" + tunnelCount + "개)";
    }

    /** Discord account line of a ban result. */
    public static String discordMessage(String text) {
        return "\u00A77\uB514\uC2A4\uCF54\uB4DC: \u00A7f" + clipForDisplay(text);
    }

    /** Tail line when a new ban replaced an existing temp ban. */
    public static String replacedTempBanMessage(int id) {
        return "\u00A77\uAE30\uC874 \uC784\uC2DC \uCC28\uB2E8 #" + id
                + " \uC740(\uB294) \uC0C8 \uCC28\uB2E8\uC73C\uB85C \uBC14\uAFE8\uC5B4\uC694.";
    }

    // ---------- unbans ----------

    /** The 1-line reply to a successful unban. */
    public static String banReleasedMessage(String nick, String unbanned) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7a" + clipForDisplay(nick)
                + " 님의 차단을 풀었어요 \u00A78(#" + unbanned + ")\u00A7a.";
    }

    /** Reply when an account was taken out of a ban's same-IP block and can join again. */
    public static String ipExemptedMessage(String nick, int banId) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7a" + clipForDisplay(nick)
                + " \uB2D8\uC744 \uCC28\uB2E8 #" + banId
                + " \uC758 \uAC19\uC740 IP \uB9C9\uAE30\uC5D0\uC11C \uBE90\uC5B4\uC694. \uC774\uC81C \uB4E4\uC5B4\uC62C \uC218 \uC788\uC5B4\uC694.";
    }

    // ---------- warnings given and cancelled ----------

    /** The one-line reply to a given warning; {@code total} is the running total. */
    public static String warnSentMessage(String nick, int warnNo, int total) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7a" + clipForDisplay(nick)
                + " \uB2D8\uC5D0\uAC8C \uACBD\uACE0\uB97C \uC92C\uC5B4\uC694 \u00A78(\uACBD\uACE0 #" + warnNo
                + ", \uB204\uC801 " + total + "\uD68C)\u00A7a.";
    }

    /**
     * The 1-line reply when the warning count reached a ban step.
     * {@code duration} null reads as a permanent ban, otherwise the human duration.
     */
    public static String banAfterWarnsMessage(int threshold, String duration, int id) {
        // A null duration is the permanent-ban form.
        if (duration == null) {
            return "\u00A7c\uACBD\uACE0 " + threshold
                    + "\uD68C\uAC00 \uC313\uC5EC \uC601\uAD6C \uCC28\uB2E8\uD588\uC5B4\uC694 \u00A78(#" + id + ")";
        }
        return "\u00A7c\uACBD\uACE0 " + threshold + "\uD68C\uAC00 \uC313\uC5EC " + duration
                + " \uCC28\uB2E8\uD588\uC5B4\uC694 \u00A78(#" + id + ")";
    }

    /** The warning step's ban was skipped because a longer ban already exists. */
    public static String warnSkippedMessage(int threshold) {
        return "\u00A77" + "경고 " + threshold + "회 단계 처벌은 이미 더 긴 차단이 있어서 건너뛰었어요.";
    }

    /** The one-line reply after a player's warning was cancelled; {@code total} is the running total. */
    public static String warnCancelledForUserMessage(String nick, int warnNo, int total) {
        return "\u00A78[\u00A76\uD53D\uAC00\uB4DC\u00A78] \u00A7r\u00A7a" + clipForDisplay(nick)
                + " \uB2D8\uC758 \uACBD\uACE0 #" + warnNo + " \uB97C \uCDE8\uC18C\uD588\uC5B4\uC694 \u00A78(\uB204\uC801 "
                + total + "\uD68C)\u00A7a.";
    }

    /**
     * The chat block a warned player receives. When {@code threshold} and
     * {@code nextAction} are both set, a third line tells what happens at that count.
     */
    public static List<String> warnReceivedLines(int total, String reason,
                                                 Integer threshold, String nextAction) {
        List<String> lines = new ArrayList<>();
        lines.add("\u00A7e" + "\u00A7l" + "[경고] " + "\u00A7r" + "\u00A7f" + "경고를 받았어요."
                + " \u00A78(누적 " + "\u00A7e" + total + "회" + "\u00A78)");
        lines.add("\u00A77" + "사유: " + "\u00A7f" + clipForDisplay(reason));
        // The third line needs both values; either one null leaves only two lines.
        if (threshold != null && nextAction != null) {
            lines.add("\u00A77" + "경고가 " + threshold + "회가 되면 "
                    + clipForDisplay(nextAction) + " 돼요.");
        }
        return lines;
    }

    /** Message to the player whose warning was cancelled. */
    public static String warnCancelledMessage(int warnNo, int total) {
        return "\u00A7a" + "\u00A7l" + "[경고] " + "\u00A7r" + "\u00A7f"
                + "경고 #" + warnNo + " 가 취소됐어요." + " \u00A78(누적 " + total + "회)";
    }

    // ---------- history ----------

    /** Header line for a player's punishment history. */
    public static String historyHeader(String nick) {
        return "\u00A76" + "\u00A7l" + "── " + clipForDisplay(nick)
                + " 님의 처벌 기록 ──";
    }

    /**
     * The current ban state: permanent ("ban"), temporary ("tempban") with its end,
     * otherwise none — noting a same-IP ban when {@code linkedIpBanId} > 0.
     */
    public static String banStatusLine(String kind, int banId, String untilDisplay, int linkedIpBanId) {
        // Any kind other than "ban" or "tempban", including null, is read as no ban.
        if ("ban".equals(kind)) {
            return "\u00A77" + "차단: " + "\u00A7c" + "영구 차단 \u00A78(#" + banId + ")";
        }
        if ("tempban".equals(kind)) {
            return "\u00A77" + "차단: " + "\u00A76" + "임시 차단 \u00A78(#" + banId
                    + ", " + clipForDisplay(untilDisplay) + "까지)";
        }
        // A same-IP ban is mentioned only for a positive id.
        if (linkedIpBanId > 0) {
            return "\u00A77" + "차단: " + "\u00A7e" + "없음 \u00A78(같은 IP 차단 #"
                    + linkedIpBanId + " 에 막혀 있어요)";
        }
        return "\u00A77" + "차단: " + "\u00A7f" + "없음";
    }

    /**
     * The warning summary: {@code activeCount} active, {@code allCount} including
     * expired and cancelled ones; "none" when {@code allCount} is zero.
     */
    public static String warnStatusLine(int activeCount, int allCount) {
        // Zero or less shows none even if activeCount is positive.
        if (allCount <= 0) {
            return "\u00A77" + "경고: " + "\u00A7f" + "없음";
        }
        return "\u00A77" + "경고: " + "\u00A7e" + activeCount + "회"
                + " \u00A78(만료 · 취소 포함 " + allCount + "회)";
    }

    /** One history row, capped at 256 characters. */
    public static String historyEntry(int no, String reason, String actor, String date, String status) {
        // Only the exact tags "expired" and "cancelled" add a suffix; any other value adds
        // nothing.
        String tag = "expired".equals(status) ? " \u00A78(만료)"
                : "cancelled".equals(status) ? " \u00A78(취소)" : "";
        return ChatText.truncate("\u00A78#" + no + " \u00A7f" + clipForDisplay(reason)
                + " \u00A77· " + clipForDisplay(actor) + " · " + clipForDisplay(date) + tag, 256);
    }

    /**
     * Lines of the admin status report: version, connection, state, the received
     * ban list, IP blocking, this server's name and the console command hint.
     */
    public static List<String> punishReportLines(String version, String linkSource, String linkVersion,
                                                 String state, int banCount, long rev, String receivedAgo,
                                                 int tunnelKeys, String serverName) {
        List<String> lines = new ArrayList<>();
        lines.add("\u00A76" + "\u00A7l" + "── " + "PickGuardPunish " + clipForDisplay(version) + " ──");
        lines.add("\u00A77" + "연결: " + "\u00A7f" + clipForDisplay(linkSource)
                + " \u00A78(PickGuardLink " + clipForDisplay(linkVersion) + ")");
        lines.add("\u00A77" + "상태: " + "\u00A7f" + clipForDisplay(state));
        // A null receivedAgo means the list has not been received yet.
        lines.add("\u00A77" + "차단 목록: " + "\u00A7f" + banCount + "개 "
                + "\u00A78(rev " + rev
                + (receivedAgo == null ? ", 아직 못 받음)" : ", " + receivedAgo + " 전에 받음)"));
        // Any positive count reports that tunnel addresses are not blocked; zero reports IP
        // blocking as on.
        lines.add(tunnelKeys > 0
                ? "\u00A77" + "IP 막기: " + "\u00A7e" + "터널 주소라 IP 는 막지 않아요 \u00A78("
                        + tunnelKeys + "개)"
                : "\u00A77" + "IP 막기: " + "\u00A7f" + "켜짐");
        lines.add("\u00A77" + "이 서버 이름: " + "\u00A7f" + clipForDisplay(serverName));
        lines.add("\u00A77" + "콘솔에서는 "
                + "\u00A7fpgban · pgtempban · pgunban · pgwarn · pgok "
                + "\u00A77" + "같은 영어 명령을 써 주세요.");
        return lines;
    }

    public static String punishNotice(TargetType type, boolean permanent, int banId, String reason,
                                      String operator, String issuedAt, String untilDisplay, String remaining,
                                      String appealLine, boolean discordAppeal) {
        // A ban number of 0 or less shows a placeholder instead of "#0".
        String ban = banId > 0 ? "#" + banId : "(처리 중)";
        StringBuilder notice = new StringBuilder();
        // IP bans return early, so permanent, reason, operator, the dates, remaining and
        // discordAppeal are not used.
        if (type == TargetType.IP) {
            notice.append("\u00A7c\u00A7l" + "지금은 이 연결로 들어올 수 없어요").append("\n\n");
            notice.append("\u00A77" + "차단된 계정과 같은 인터넷 연결에서 접속했어요.").append("\n");
            notice.append("\u00A77" + "차단 번호: " + "\u00A7f").append(ban).append("\n\n");
            notice.append(appealLine).append(" \u00A77(차단 번호를 같이 알려 주세요)");
            return notice.toString();
        }
        if (permanent) {
            notice.append("\u00A7c\u00A7l" + "영구 차단된 계정이에요").append("\n\n");
            notice.append("\u00A77" + "사유: " + "\u00A7f").append(clipForDisplay(reason)).append('\n');
            notice.append("\u00A77" + "처리자: " + "\u00A7f").append(clipForDisplay(operator))
                    .append(" \u00A78\u00B7 ").append("\u00A77" + "일시: " + "\u00A7f").append(clipForDisplay(issuedAt)).append('\n');
            notice.append("\u00A77" + "차단 번호: " + "\u00A7f").append(ban).append("\n\n");
        } else {
            notice.append("\u00A76\u00A7l" + "임시 차단된 계정이에요").append("\n\n");
            notice.append("\u00A77" + "사유: " + "\u00A7f").append(clipForDisplay(reason)).append('\n');
            notice.append("\u00A77").append(clipForDisplay(untilDisplay)).append("에 풀려요 \u00A78(")
                    .append(clipForDisplay(remaining)).append(" 남음)").append('\n');
            notice.append("\u00A77" + "처리자: " + "\u00A7f").append(clipForDisplay(operator))
                    .append(" \u00A78\u00B7 ").append("\u00A77" + "차단 번호: " + "\u00A7f").append(ban).append("\n\n");
        }
        // Each branch above ends with a blank line, so appealLine always starts after one.
        notice.append(appealLine);
        if (discordAppeal) {
            notice.append('\n').append("\u00A77\uB514\uC2A4\uCF54\uB4DC DM \uC73C\uB85C \uBC1B\uC740 \uC774\uC758 \uC2E0\uCCAD \uBC84\uD2BC\uC744 \uC368\uB3C4 \uB3FC\uC694.");
        }
        return notice.toString();
    }

    public static String appealLine(String appealText, String guildName) {
        // A non-blank appealText wins over guildName.
        if (!ChatText.isBlank(appealText)) {
            return "\u00A77" + clipForDisplay(appealText);
        }
        if (!ChatText.isBlank(guildName)) {
            // Trimmed after clipping; the "서버" suffix is added only when the name does not already
            // end with it, so it never doubles.
            String server = clipForDisplay(guildName).trim();
            return "\u00A77" + "잘못된 처벌이라면 디스코드 " + server
                    + (server.endsWith("서버") ? "" : " 서버") + " 운영진에게 알려 주세요.";
        }
        return "\u00A77" + "잘못된 처벌이라면 디스코드 서버 운영진에게 알려 주세요.";
    }

    /** Line for a blocked login: the account, the ban number and what the ban is keyed on. */
    public static String blockedAccessMessage(String nick, int id, TargetType type) {
        // Any type other than IP or NAME, null included, is described as an account ban.
        String by = type == TargetType.IP ? "같은 IP" : type == TargetType.NAME ? "닉네임" : "계정";
        // The nick is cut to 64 characters here, not through clipForDisplay; an id of 0 or less
        // shows the unknown-number text.
        return "차단된 계정 " + ChatText.truncate(nick, 64)
                + " 의 접속을 막았어요 (" + (id > 0 ? "#" + id : "번호 모름") + ", " + by + ")";
    }

    /** Notice that the PickGuard server cannot be reached and the saved ban list keeps blocking. */
    public static String apiDownMessage(int cachedRows) {
        return "\uD53D\uAC00\uB4DC 서버에 연결할 수 없어요 — 저장된 차단 목록(" + cachedRows + "개)으로 계속 막아요";
    }

    /**
     * Startup notice: because of the last known state the plugin starts paused
     * until PickGuard checks again.
     */
    public static String pausedAtStartMessage(String lastState) {
        return "\uC9C0\uB09C\uBC88\uC5D0 " + lastState
                + " \u2014 \uD53D\uAC00\uB4DC\uAC00 \uB2E4\uC2DC \uD655\uC778\uD560 \uB54C\uAE4C\uC9C0 PickGuardPunish \uB97C \uBA48\uCD98 \uCC44\uB85C \uC2DC\uC791\uD574\uC694 (\uD53D\uAC00\uB4DC\uC5D0 \uB2FF\uC9C0 \uC54A\uC544\uB3C4 \uADF8\uB300\uB85C \uBA48\uCDB0 \uC788\uC5B4\uC694).";
    }

    /** Value clipped to 200 characters and made safe for console and chat display. */
    static String clipForDisplay(String value) {
        // Most free-text values in this class pass through here, so changing the 200 limit changes
        // all of those lines.
        return ChatText.sanitize(ChatText.truncate(value, 200));
    }
}
