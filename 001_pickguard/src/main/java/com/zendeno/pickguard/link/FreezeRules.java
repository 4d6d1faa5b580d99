package com.zendeno.pickguard.link;

public final class FreezeRules {

    public static boolean isLinkPending(boolean enabled, boolean exempt, boolean linked) {
        return enabled && !exempt && !linked;
    }

    // 역할: 실패가 없거나 일시적인 실패면 FAILED, 그 밖의 실패면 REJECTED.
    public static FreezeModels.LinkStatus statusForFailure(ApiException failure) {
        // A null failure is treated the same as a transient one.
        return failure == null || LoginDecider.isTransient(failure) ? FreezeModels.LinkStatus.FAILED : FreezeModels.LinkStatus.REJECTED;
    }

    public static FreezeDecision decideAction(boolean enabled, boolean exempt,
                                              FreezeModels.LinkStatus status,
                                              boolean remembered,
                                              boolean failOpen) {
        // A null status always releases.
        if (!enabled || exempt || status == null) {
            return FreezeDecision.RELEASE;
        }
        switch (status) {
            case NOT_LINKED:
                return FreezeDecision.FREEZE;
            case FAILED:
                // FAILED releases if either remembered or failOpen is set. REJECTED releases
                // only when failOpen is set.
                return (remembered || failOpen) ? FreezeDecision.RELEASE : FreezeDecision.FREEZE;
            case REJECTED:
                return failOpen ? FreezeDecision.RELEASE : FreezeDecision.FREEZE;
            case LINKED:
            case SKIPPED:
            default:
                return FreezeDecision.RELEASE;
        }
    }

    public static FreezeDecision decideTetherAction(boolean enabled, boolean exempt, boolean linked, boolean frozen) {
        // Once frozen, enabled and exempt are not consulted, and the player is released only when
        // linked. A null result means no change.
        if (frozen) {
            return linked ? FreezeDecision.RELEASE : null;
        }
        if (!enabled || exempt) {
            return null;
        }
        return linked ? null : FreezeDecision.FREEZE;
    }

    // 역할: 수평으로 움직였거나 위로 움직였으면 true, 제자리이거나 아래로만 움직였으면 false.
    public static boolean hasHorizontalOrUpwardMove(double fromX, double fromY, double fromZ,
                                                    double toX, double toY, double toZ) {
        // The epsilon absorbs floating-point noise between event positions.
        final double eps = 1.0e-6;
        boolean sameHorizontal = Math.abs(toX - fromX) < eps && Math.abs(toZ - fromZ) < eps;
        if (!sameHorizontal) {
            return true;
        }
        // Upward moves smaller than 1e-6 count as no move.
        return !(toY - fromY < eps);
    }

    // 역할: 지정된 텔레포트 원인 이름이면 true.
    public static boolean isTeleportCause(String cause) {
        if (cause == null) {
            return false;
        }
        // Names are exact and case-sensitive.
        return "ENDER_PEARL".equals(cause)
            || "CHORUS_FRUIT".equals(cause)
            || "CONSUMABLE_EFFECT".equals(cause)
            || "NETHER_PORTAL".equals(cause)
            || "END_PORTAL".equals(cause)
            || "END_GATEWAY".equals(cause)
            || "SPECTATE".equals(cause);
    }

    // 역할: 수평 1.5블록, 위로 1.5블록, 아래로 48블록을 넘어 벗어났는지 판별한다. sameWorld가 false면 항상 true.
    public static boolean isBeyondLeash(boolean sameWorld, double dx, double dy, double dz) {
        // When sameWorld is false, every move counts as beyond the leash.
        if (!sameWorld) {
            return true;
        }
        // Horizontal distance is compared squared: 1.5 * 1.5 = 2.25.
        return dx * dx + dz * dz > 1.5 * 1.5
            || dy > 1.5
            || dy < -48.0;
    }

    public enum FreezeDecision {
        FREEZE,
        RELEASE
    }
}
