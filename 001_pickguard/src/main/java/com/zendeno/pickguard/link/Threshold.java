package com.zendeno.pickguard.link;

/** Pure count/percent threshold math. */
public final class Threshold {

    /** A threshold rule: mode "count" or "percent" plus its numeric value. */
    public static final class Rule {
        public String mode;
        public Double value;

        /** Whether two rules have the same mode and value (two nulls are the same). */
        static boolean sameRule(final Rule a, final Rule b) {
            // With a null, the rules match only when both are null.
            if (a == null || b == null) return a == b;
            return equalOrNull(a.mode, b.mode) && equalOrNull(a.value, b.value);
        }

        private static boolean equalOrNull(final Object x, final Object y) {
            // Double.equals compares bit patterns, so NaN matches NaN and 0.0 does not match -0.0.
            return x == null ? y == null : x.equals(y);
        }
    }

    /**
     * The minimum count required by a {@code rule}, or 0 when no positive requirement
     * exists. Truncation-safe: an epsilon absorbs floating error, a 100% cap keeps a percentage
     * above 100 from demanding more than everyone, and the result is bounded to int. A
     * non-finite / non-positive value is "no requirement".
     */
    public static int requiredCount(final Rule rule, final int total) {
        if (rule == null || rule.value == null) return 0;
        double value = rule.value;
        // value != value is true only for NaN.
        if (value != value || Double.isInfinite(value) || value <= 0.0) return 0; // NaN / non-positive
        // A missing mode is read as "count"; mode text is trimmed and lowercased.
        final String mode = rule.mode == null ? "count" : rule.mode.trim().toLowerCase(java.util.Locale.ROOT);
        if ("percent".equals(mode)) {
            // A percent rule against an empty or negative total demands nothing.
            if (total <= 0) return 0;
            if (value > 100.0) value = 100.0;
            // Example: 7 members at 33% gives 2.31, which rounds up to 3. The 1e-9 keeps a product
            // just above a whole number, e.g. 3.0000000001, at 3.
            final double required = Math.ceil(total * value / 100.0 - 1e-9);
            // Any positive rule demands at least 1. The value is capped at Integer.MAX_VALUE
            // before the cast.
            return (int) Math.max(1.0, Math.min(Integer.MAX_VALUE, required));
        }
        if (!"count".equals(mode)) return 0; // unknown mode — unsatisfiable
        final double required = Math.ceil(value - 1e-9); // 49.9 means 50
        return (int) Math.max(1.0, Math.min(Integer.MAX_VALUE, required));
    }

    /** Whether a rule demands a count of at least one. */
    public static boolean hasRequirement(final Rule rule, final int total) {
        return requiredCount(rule, total) > 0;
    }

    /** Whether the rule's quota is met by the count. */
    public static boolean reached(final Rule rule, final int count, final int total) {
        final int required = requiredCount(rule, total);
        // A rule that demands nothing is never reached, rather than trivially reached.
        if (required <= 0) return false;
        return count >= required;
    }

    /** Whether a not-yet-authenticated player whose access decision marks an alt has reached the quota. */
    public static boolean isAltReached(final Rule rule, final int count, final int total,
                                       final boolean authenticated, final LinkModels.AccessDecision decision) {
        if (authenticated || decision == null) return false;
        // alt must be exactly TRUE; a null flag counts as not an alt.
        if (!Boolean.TRUE.equals(decision.alt)) return false;
        return reached(rule, count, total);
    }
}
