package com.zendeno.pickguard.chat;

/** 서버 종류 판별. */
final class ServerPlatform {

    private ServerPlatform() {
    }

    /** Folia(지역별 스케줄러 서버)인지 — 클래스가 있는지로만 본다. */
    static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
}
