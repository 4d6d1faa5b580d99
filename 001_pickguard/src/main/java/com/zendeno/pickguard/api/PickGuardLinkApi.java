package com.zendeno.pickguard.api;

/**
 * PickGuard 의 연결(페어링) 상태를 다른 플러그인이 조회하기 위한 공개 API.
 */
public interface PickGuardLinkApi {
    /** API 베이스 주소. */
    String apiBase();

    /** 현재 연결 토큰. */
    String token();

    /** 연결(paired) 상태인지. */
    boolean paired();

    /** 연결된 길드 표시 이름. */
    String guildName();

    /** PickGuard 플러그인 버전 문자열. */
    String version();

    /** 토큰 변경 시 실행할 리스너 등록. */
    void addTokenListener(Runnable listener);

    /** 리스너 해제. */
    void removeTokenListener(Runnable listener);
}
