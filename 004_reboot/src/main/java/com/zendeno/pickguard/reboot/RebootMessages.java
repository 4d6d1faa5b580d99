/*
 * Builds the Korean chat, title and countdown strings for scheduled reboots and maintenance
 * checks, using § colour codes. Each check-mode method takes a maintenance flag and, when it is
 * false, returns exactly what its reboot counterpart returns, so the two wordings cannot drift
 * apart. Both countdown formatters use the same round-up-to-seconds arithmetic and the
 * padTwoDigits helper to print mm:ss.
 */
package com.zendeno.pickguard.reboot;

public final class RebootMessages {
    public static String formatNextReboot(String when, String remaining) {
        return "§8[§b재부팅§8] §r§f다음 재부팅 §e" + when + " §7· §f" + remaining + " 남음";
    }

    public static String formatRebootScheduled(String when, String remaining) {
        return "§8[§b재부팅§8] §r§a재부팅을 예약했어요: §e" + when + " §7(" + remaining + " 뒤)";
    }

    public static String formatServerRebootScheduled(String when, String remaining) {
        return "§8[§b재부팅§8] §r§e서버 재부팅이 예약됐어요: §f" + when + " §7(" + remaining + " 뒤)";
    }

    public static String formatRestartInMinutes(int minutes) {
        return "§8[§b재부팅§8] §r§e" + minutes + "분 뒤 서버가 재부팅돼요. §7하던 일을 정리해 주세요.";
    }

    public static String formatRestartWarning(int minutes) {
        return "§e⚠ " + minutes + "분 뒤 서버 재부팅";
    }

    public static String formatRebootCountdown(long remainingMs) {
        // Adding 999 before dividing rounds up to whole seconds, so the display only reaches 00:00
        // when no time is left. For example, 1 ms gives (1+999)/1000 = 1, shown as "00:01", and
        // 60000 ms gives "01:00". Negative input clamps to 0, because -2000 gives -1001/1000 = -1
        // and max() raises it to 0.
        long seconds = Math.max(0L, (remainingMs + 999L) / 1000L);
        // Minutes are not capped at 59. For example, 3700 seconds prints as "61:40", since
        // padTwoDigits only pads values below 10.
        return "§c재부팅까지 §f" + padTwoDigits(seconds / 60L) + ":" + padTwoDigits(seconds % 60L);
    }

    public static String formatNextRebootPending(String when, String remaining) {
        return "§7🔄 다음 재부팅 §f" + when + " §7· §f" + remaining + " 남음";
    }

    /**
     * The check-mode methods fall back to the matching reboot wording when maintenance is
     * false.
     */
    public static String formatNextCheck(boolean maintenance, String when, String remaining) {
        return maintenance
                ? "§8[§b재부팅§8] §r§f다음 점검 시작 §e" + when + " §7· §f" + remaining + " 남음"
                : formatNextReboot(when, remaining);
    }

    public static String formatCheckScheduled(boolean maintenance, String when, String remaining) {
        return maintenance
                ? "§8[§b재부팅§8] §r§e서버 점검이 예약됐어요: §f" + when + " §7(" + remaining + " 뒤)"
                : formatServerRebootScheduled(when, remaining);
    }

    public static String formatCheckStartMinutes(boolean maintenance, int minutes) {
        return maintenance
                ? "§8[§b재부팅§8] §r§e" + minutes + "분 뒤 서버 점검이 시작돼요. §7점검 중에는 접속이 막혀요."
                : formatRestartInMinutes(minutes);
    }

    public static String formatCheckWarning(boolean maintenance, int minutes) {
        return maintenance ? "§e⚠ " + minutes + "분 뒤 서버 점검 시작" : formatRestartWarning(minutes);
    }

    public static String formatCheckCountdown(boolean maintenance, long remainingMs) {
        if (!maintenance) {
            return formatRebootCountdown(remainingMs);
        }
        // Uses the same rounding and clamping as formatRebootCountdown, so both modes tick over on
        // the same second.
        long seconds = Math.max(0L, (remainingMs + 999L) / 1000L);
        return "§c점검 시작까지 §f" + padTwoDigits(seconds / 60L) + ":" + padTwoDigits(seconds % 60L);
    }

    public static String formatNextCheckPending(boolean maintenance, String when, String remaining) {
        return maintenance
                ? "§7🛠 다음 점검 §f" + when + " §7· §f" + remaining + " 남음"
                : formatNextRebootPending(when, remaining);
    }

    private static String padTwoDigits(long number) {
        // Callers only pass non-negative values, because seconds is clamped at zero before the
        // division and modulo.
        return (number < 10L) ? ("0" + number) : String.valueOf(number);
    }
}
