package com.zendeno.pickguard.chat;

/**
 * 채팅 채널. 순서가 곧 ChatConfig 배열의 인덱스다(LOCAL, GLOBAL, TRADE).
 */
enum ChatChannel {
    LOCAL("local", "지역"),
    GLOBAL("global", "전체"),
    TRADE("trade", "거래");

    /** config·data.yml·권한(pgchat.&lt;key&gt;)에 쓰는 이름. */
    final String key;
    /** 메시지와 명령에 쓰는 한글 이름. */
    final String ko;

    ChatChannel(String key, String ko) {
        this.key = key;
        this.ko = ko;
    }

    /** 명령/인수 이름(지역·전체·거래). 그 밖이면 null. */
    static ChatChannel fromName(String name) {
        for (ChatChannel ch : values()) {
            if (ch.ko.equals(name)) {
                return ch;
            }
        }
        return null;
    }

    /** 키(local·global·trade). null 이나 모르는 값이면 null. */
    static ChatChannel fromKey(String key) {
        for (ChatChannel ch : values()) {
            if (ch.key.equals(key)) {
                return ch;
            }
        }
        return null;
    }
}
