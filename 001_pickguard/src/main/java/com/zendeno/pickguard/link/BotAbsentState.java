package com.zendeno.pickguard.link;

/**
 * 디스코드 서버에 픽가드 봇이 없는 상태(봇 부재)의 한 시점 값.
 *
 * <p>active 이면 인증 대기 모드와 디스코드 연동을 쉬고, blockJoins 이면 접속을 초대 링크와 함께 막는다.
 * confirmed 는 이번 실행의 heartbeat 로 확인된 상태인지(파일에서 되살린 것만이면 false)를 뜻한다.</p>
 */
final class BotAbsentState {

    static final BotAbsentState NONE = new BotAbsentState(false, false, false, null, null, 0L);

    private final boolean active;
    private final boolean confirmed;
    private final boolean blockJoins;
    private final String inviteUrl;
    private final String lastMessage;
    private final long since;

    BotAbsentState(boolean active, boolean confirmed, boolean blockJoins, String inviteUrl, String lastMessage,
            long since) {
        this.active = active;
        this.confirmed = confirmed;
        this.blockJoins = blockJoins;
        this.inviteUrl = inviteUrl;
        this.lastMessage = lastMessage;
        this.since = since;
    }

    boolean isActive() {
        return active;
    }

    boolean isConfirmed() {
        return confirmed;
    }

    boolean isBlockingJoins() {
        return active && blockJoins;
    }

    String getInviteUrl() {
        return inviteUrl;
    }

    /** 마지막으로 받은 접속 거절 문구(없으면 null). */
    String getLastMessage() {
        return lastMessage;
    }

    long getSince() {
        return since;
    }

    BotAbsentState withLastMessage(String message) {
        return new BotAbsentState(active, confirmed, blockJoins, inviteUrl, message, since);
    }

    /** 접속 검사 결과. */
    static final class Decision {
        final String reason;
        final boolean markUnpaired;
        final boolean retryHeartbeat;
        final boolean blocked;
        final boolean messageChanged;
        final String message;

        Decision(String reason, boolean markUnpaired, boolean retryHeartbeat, boolean blocked,
                boolean messageChanged, String message) {
            this.reason = reason;
            this.markUnpaired = markUnpaired;
            this.retryHeartbeat = retryHeartbeat;
            this.blocked = blocked;
            this.messageChanged = messageChanged;
            this.message = message;
        }
    }

    /**
     * 봇 부재로 접속을 막는지 판정한다. 막는 상태가 아니거나 우회 대상이면 null(판정 없음).
     * heartbeat 로 확인된 상태면 바로 막고, 파일에서 되살린 상태뿐이면 접속 전 확인(prelogin)으로 다시 묻는다.
     */
    static Decision checkBotAbsent(boolean linkActive, boolean confirmed, boolean blockingJoins, boolean bypass,
            String lastMessage, LoginDecider.Fetcher fetcher) {
        if (!linkActive || !blockingJoins || bypass) {
            return null;
        }
        if (confirmed) {
            return new Decision("bot-absent", false, false, true, false, lastMessage);
        }
        try {
            LinkModels.AccessDecision answer = fetcher.fetch();
            if (answer != null && answer.allow) {
                // 서버는 들여보내 줌 — 되살린 기록이 오래됐을 수 있으니 상태를 다시 확인한다.
                return new Decision("bot-absent:api-allow", false, true, false, false, lastMessage);
            }
            String message = answer == null || TextUtils.isBlank(answer.message) ? lastMessage : answer.message;
            boolean changed = message == null ? lastMessage != null : !message.equals(lastMessage);
            return new Decision("bot-absent:api-deny", false, false, true, changed, message);
        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                return new Decision("bot-absent:revoked", true, false, false, false, lastMessage);
            }
            return new Decision("bot-absent:" + e.errorCode, false, true, true, false, lastMessage);
        }
    }

    /** 연결이 활성이고 봇 부재 상태이며 관리자(OP)가 아니면 true. */
    static boolean appliesToJoin(boolean active, boolean botAbsent, boolean isOp) {
        return active && botAbsent && !isOp;
    }
}
