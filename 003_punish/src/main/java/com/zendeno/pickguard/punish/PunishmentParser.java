/*
 * Turns a punishment command's raw arguments into a ParsedPunishment, checking the argument shape
 * for each action. ADMIN and CONFIRM take their own short paths. Other actions need a target name
 * or UUID; then, depending on the action, a duration, a warning number, or a free-text reason
 * follows. The first failed check sets error and returns at once, so fields after it keep their
 * defaults.
 */
package com.zendeno.pickguard.punish;

import com.zendeno.pickguard.punish.PunishMessages.Action;

import java.util.Locale;

public final class PunishmentParser {

    public static ParsedPunishment parse(Action type, String[] args) {
        ParsedPunishment result = new ParsedPunishment();
        result.type = type;
        String[] input = args == null ? new String[0] : args;

        if (type == Action.ADMIN) {
            // With no arguments the subcommand is null, but the length check short-circuits the ||
            // so equals is never called on it.
            result.subcommand = input.length == 0 ? null : input[0].toLowerCase(Locale.ROOT);
            if (input.length != 1 || (!result.subcommand.equals("status")
                    && !result.subcommand.equals("sync")
                    && !result.subcommand.equals("reload"))) {
                result.error = ParseError.USAGE;
            }
            return result;
        }

        if (type == Action.CONFIRM) {
            // CONFIRM takes exactly one non-blank token, uppercased the same way
            // PendingConfirmations normalizes the typed code.
            if (input.length != 1 || input[0].trim().isEmpty()) {
                result.error = ParseError.USAGE;
            } else {
                result.confirmCode = input[0].trim().toUpperCase(Locale.ROOT);
            }
            return result;
        }

        // TEMPBAN needs target, duration and reason; WARN and BAN need target and reason; every
        // other action needs only the target.
        int requiredArgs;
        switch (type) {
            case TEMPBAN: requiredArgs = 3; break;
            case WARN:
            case BAN:
                requiredArgs = 2;
                break;
            default: requiredArgs = 1; break;
        }
        if (input.length < requiredArgs) {
            result.error = ParseError.USAGE;
            return result;
        }

        // targetName always keeps the raw first argument. An argument that normalizes as a UUID
        // skips the name check.
        result.targetName = input[0];
        String uuid = ChatText.normalizeUuid(input[0]);
        if (uuid != null) {
            result.targetUuid = uuid;
        } else if (!ChatText.isValidName(input[0])) {
            result.error = ParseError.BAD_NAME;
            return result;
        }

        int reasonIndex;
        switch (type) {
            case TEMPBAN:
                reasonIndex = 2;
                // "Steve 1d grief" gives 1440 minutes and 86,400,000 milliseconds.
                result.durationMinutes = DurationParser.parse(input[1]);
                if (result.durationMinutes < 0L) {
                    result.error = ParseError.BAD_DURATION;
                    return result;
                }
                result.durationMillis = result.durationMinutes * 60_000L;
                break;
            case WARN:
                reasonIndex = 1;
                break;
            case BAN:
                reasonIndex = 1;
                break;
            case UNWARN:
                // UNWARN takes a target and an optional number, written either "2" or "#2". Zero
                // or negative numbers throw into the same catch as non-numeric text and give
                // BAD_NUMBER.
                if (input.length > 2) {
                    result.error = ParseError.USAGE;
                    return result;
                }
                if (input.length == 2) {
                    String numberText = input[1].startsWith("#") ? input[1].substring(1) : input[1];
                    try {
                        int number = Integer.parseInt(numberText);
                        if (number <= 0) throw new NumberFormatException();
                        result.warnNumber = number;
                    } catch (NumberFormatException e) {
                        result.error = ParseError.BAD_NUMBER;
                    }
                }
                return result;
            case WARNS:
                // WARNS accepts only the target and has no reason.
                if (input.length > 1) result.error = ParseError.USAGE;
                return result;
            // Any remaining action takes an optional reason starting after the target.
            default:
                reasonIndex = 1;
                break;
        }

        // Null and blank arguments are skipped, and the rest are joined with single spaces.
        StringBuilder reason = new StringBuilder();
        for (int i = reasonIndex; i < input.length; i++) {
            if (input[i] == null || input[i].trim().isEmpty()) continue;
            if (reason.length() > 0) reason.append(' ');
            reason.append(input[i]);
        }
        // The order is: truncate to 2000 characters, collapse whitespace runs, trim, then mask
        // addresses. The 200-character limit below is checked on the masked result.
        result.reason = ChatText.maskAddresses(
                ChatText.truncate(reason.toString(), 2000).replaceAll("\\s+", " ").trim());

        boolean reasonRequired = type == Action.WARN || type == Action.BAN || type == Action.TEMPBAN;
        // && binds tighter than ||, so an empty reason is an error only for WARN, BAN and TEMPBAN,
        // while a reason over 200 characters is an error for every action that reaches here.
        if (reasonRequired && result.reason.isEmpty() || result.reason.length() > 200) {
            result.error = ParseError.BAD_REASON;
        }
        return result;
    }

    /**
     * Mutable result; values the parse path never sets stay at -1 durations, an empty reason and a
     * null warnNumber.
     */
    public static final class ParsedPunishment {
        public ParseError error = ParseError.NONE;
        public Action type;
        public String targetName;
        public String targetUuid;
        public long durationMillis = -1L;
        public long durationMinutes = -1L;
        public String reason = "";
        public Integer warnNumber;
        public String subcommand;
        public String confirmCode;

        public boolean isValid() { return error == ParseError.NONE; }
    }

    public enum ParseError { NONE, USAGE, BAD_NAME, BAD_DURATION, BAD_REASON, BAD_NUMBER }

}
