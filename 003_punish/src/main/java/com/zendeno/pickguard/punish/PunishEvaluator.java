package com.zendeno.pickguard.punish;

import java.util.Collection;

/**
 * 접속 판정 — 밴 캐시를 먼저 보고, 필요하면 온라인 검사로 확인한다.
 */
public final class PunishEvaluator {

    public enum DecisionSource {
        NONE,    // 판정 근거 없음(접속 허용)
        CACHE,   // 캐시에서 찾은 밴
        ONLINE   // 온라인 검사 결과
    }

    public static final class Decision {
        public final boolean allowed;
        public final DecisionSource source;
        public final PunishMessages.TargetType matchType; // null = 해당 없음(허용)
        public final long banId;
        public final int banNo;
        public final boolean permanent;
        public final Long until;
        public final long at;
        public final String reason;
        public final String actor;
        public final PunishModel.BanRecord banRecord; // 허용일 때 캐시 조회가 남긴 기록
        public final String detail;     // 짧은 사유 (예: cache:NAME)

        Decision(boolean allowed, DecisionSource source, PunishMessages.TargetType matchType,
                 long banId, int banNo, boolean permanent, Long until, long at,
                 String reason, String actor, PunishModel.BanRecord banRecord, String detail) {
            this.allowed = allowed;
            this.source = source;
            this.matchType = matchType;
            this.banId = banId;
            this.banNo = banNo;
            this.permanent = permanent;
            this.until = until;
            this.at = at;
            this.reason = reason;
            this.actor = actor;
            this.banRecord = banRecord;
            this.detail = detail;
        }

        static Decision allow(String detail, PunishModel.BanRecord cacheRecord) {
            return new Decision(true, DecisionSource.NONE, null, 0L, 0, false, null, 0L,
                null, null, cacheRecord, detail);
        }
    }

    /** 온라인 호출 추상화 — 서비스 실패는 ApiException 을 던진다. */
    public interface OnlineChecker {
        PunishModel.CheckResponse check() throws ApiException;
    }

    /** 판정 입력 — 정책 스냅샷 + 접속 컨텍스트. */
    public static final class DecisionRequest {
        public boolean enforcing;
        public boolean checkLive;
        public boolean forceCheck;
        public long lastSyncAt;
        public long now;
        public long cutoff;
        public String uuid;
        public String name;
        public Collection<String> ipKeys;
        public boolean operator;
        public BanCache.ConnectMode scope = BanCache.ConnectMode.ONLINE;
    }

    public static Decision evaluate(DecisionRequest req, BanCache cache, OnlineChecker online) {
        // When not enforcing, everyone is allowed and the cache is not consulted.
        if (!req.enforcing) {
            return Decision.allow("not-enforcing", null);
        }
        BanCache.LookupResult result = cache.lookup(
            req.uuid, req.name, req.ipKeys, req.operator, req.scope, req.cutoff);

        // A cache hit denies at once, with no online check even when forceCheck is set.
        if (result.isMatched()) {
            PunishModel.BanRecord record = result.match.ban;
            return new Decision(false, DecisionSource.CACHE, result.match.type,
                record.id, record.no, record.isPermanent(), record.until, record.at, record.reason, record.actor, null,
                "cache:" + result.match.type);
        }

        // 마지막 동기화가 30초 안이면 강제 검사가 아닌 한 다시 묻지 않는다.
        boolean staleOrMissing = req.lastSyncAt <= 0L || req.now - req.lastSyncAt > 30000L;
        // For example, with lastSyncAt 100000, now 125000 skips the check, while 130001 checks
        // again. A gap of exactly 30000 still counts as fresh.
        if (req.checkLive && online != null && (req.forceCheck || staleOrMissing)) {
            PunishModel.CheckResponse check;
            try {
                check = online.check();
            } catch (ApiException e) {
                // A failed online check allows the login. The error code goes into the detail, and
                // the cache record is kept.
                return Decision.allow("check-failed:" + e.code, result.nameOnly);
            }
            // Denial needs allow to be explicitly false and a ban to be present. A null allow, or
            // a null response, allows.
            if (check != null && check.allow != null && !check.allow && check.ban != null) {
                PunishModel.BanEntry ban = check.ban;
                // Any match other than "ip" or "name", including null, is treated as UUID.
                PunishMessages.TargetType type = "ip".equals(ban.match)
                    ? PunishMessages.TargetType.IP
                    : "name".equals(ban.match) ? PunishMessages.TargetType.NAME : PunishMessages.TargetType.UUID;
                // "tempban" 이 아니면 영구로 본다.
                boolean permanent = !"tempban".equals(ban.kind);
                return new Decision(false, DecisionSource.ONLINE, type, ban.id, ban.no,
                    permanent, ban.until, ban.at, ban.reason, ban.actor, null,
                    "check-deny:" + ban.match);
            }
            // Allowed paths pass the lookup's nameOnly record on as banRecord, which
            // LoginListener uses for recordNameReused.
            return Decision.allow("check-allow", result.nameOnly);
        }

        return Decision.allow("cache-miss", result.nameOnly); // 캐시에 없으면 허용(fail-open)
    }
}
