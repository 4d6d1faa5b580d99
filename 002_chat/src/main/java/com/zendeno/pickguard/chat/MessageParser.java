package com.zendeno.pickguard.chat;

/**
 * 채팅 한 줄의 앞 접두어로 채널을 고른다. 빈 접두어는 쓰지 않는다는 뜻이다.
 */
final class MessageParser {

    private final String localPrefix;
    private final String globalPrefix;
    private final String tradePrefix;

    MessageParser(String localPrefix, String globalPrefix, String tradePrefix) {
        this.localPrefix = localPrefix;
        this.globalPrefix = globalPrefix;
        this.tradePrefix = tradePrefix;
    }

    /** 접두어가 있으면 그 채널로, 없으면 fallback 으로. 본문은 접두어를 떼고 앞뒤 공백을 지운다. */
    ChatResult parse(String raw, ChatChannel fallback) {
        final String text = raw == null ? "" : raw;
        if (hasPrefix(text, globalPrefix)) {
            return new ChatResult(ChatChannel.GLOBAL, text.substring(globalPrefix.length()).trim());
        }
        if (hasPrefix(text, tradePrefix)) {
            return new ChatResult(ChatChannel.TRADE, text.substring(tradePrefix.length()).trim());
        }
        if (hasPrefix(text, localPrefix)) {
            return new ChatResult(ChatChannel.LOCAL, text.substring(localPrefix.length()).trim());
        }
        return new ChatResult(fallback, text.trim());
    }

    private static boolean hasPrefix(String text, String prefix) {
        return prefix != null && !prefix.isEmpty() && text.startsWith(prefix);
    }

    /** 고른 채널과 보낼 본문(접두어만 쳤으면 ""). */
    static final class ChatResult {
        final ChatChannel channel;
        final String message;

        ChatResult(ChatChannel channel, String message) {
            this.channel = channel;
            this.message = message;
        }
    }
}
