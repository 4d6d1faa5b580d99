/*
 * Shows titles and action bars through reflection. Each send tries a fixed list of ways and
 * returns which one worked. A way that throws sets a static flag, so later calls for every player
 * skip it. In most ways a merely absent method leaves the flag unset, so it is looked up again on
 * the next call. Class lookups go through the replaceable loader.
 */
package com.zendeno.pickguard.link;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * 제목/액션바 전송을 reflection 으로 처리한다.
 * 사용 가능한 방식을 순서대로 시도한다.
 */
final class TitleSender {

    /**
     * Each result names the way that worked, or NONE when every way was skipped or failed.
     */
    enum TitleResult { TIMED, LEGACY, ADVENTURE, NONE }
    enum ActionBarResult { SPIGOT, PAPER_STRING, ADVENTURE, NONE }

    /** 클래스 로더 추상화. 기본은 Class.forName. */
    interface ClassResolver {
        Class<?> forName(String name) throws ClassNotFoundException;
    }

    static final ClassResolver DEFAULT_LOADER = new ClassResolver() {
        @Override public Class<?> forName(String name) throws ClassNotFoundException {
            return Class.forName(name);
        }
    };

    /**
     * Read on every class lookup, so replacing it affects all later sends.
     */
    static volatile ClassResolver loader = DEFAULT_LOADER;

    /**
     * Failure flags, one per way, shared by all callers. Nothing shown clears them.
     */
    private static volatile boolean timedTitleBroken;
    private static volatile boolean legacyTitleBroken;
    private static volatile boolean adventureTitleBroken;
    private static volatile boolean spigotBarBroken;
    private static volatile boolean stringBarBroken;
    private static volatile boolean adventureBarBroken;

    static TitleResult sendTitle(Object player, String title, String sub, int fadeIn, int stay, int fadeOut) {
        // Tries sendTitle with fade times, then the two-string sendTitle, then an Adventure Title,
        // and returns the first that runs. Null texts become empty strings.
        if (player == null) return TitleResult.NONE;
        String t = title == null ? "" : title;
        String s = sub == null ? "" : sub;
        Class<?> type = player.getClass();

        if (!timedTitleBroken) {
            Method m = Reflect.findMethod(type, "sendTitle",
                    String.class, String.class, int.class, int.class, int.class);
            if (m != null) {
                try {
                    Reflect.invoke(m, player, t, s, fadeIn, stay, fadeOut);
                    return TitleResult.TIMED;
                } catch (RuntimeException brokenBindingOrAbsentEverywhere) {
                    // A throwing call disables this way for good, while a missing method just
                    // falls through without setting the flag.
                    timedTitleBroken = true;
                }
            }
        }
        if (!legacyTitleBroken) {
            Method m = Reflect.findMethod(type, "sendTitle", String.class, String.class);
            if (m != null) {
                try {
                    Reflect.invoke(m, player, t, s);
                    return TitleResult.LEGACY;
                } catch (RuntimeException brokenBindingOrAbsentEverywhere) {
                    legacyTitleBroken = true;
                }
            }
        }
        if (!adventureTitleBroken) {
            try {
                // A false return from a missing class or method leaves the flag unset. Only a
                // throw sets it.
                if (sendAdventureTitle(player, t, s, fadeIn, stay, fadeOut)) {
                    return TitleResult.ADVENTURE;
                }
            } catch (Throwable notOnThisServer) {
                adventureTitleBroken = true;
            }
        }
        return TitleResult.NONE;
    }

    static boolean clearTitle(Object player) {
        if (player == null) return false;
        // resetTitle is preferred over clearTitle. No flag is kept, so both lookups repeat on
        // every call.
        Method m = Reflect.findMethod(player.getClass(), "resetTitle");
        if (m == null) {
            m = Reflect.findMethod(player.getClass(), "clearTitle");
        }
        if (m == null) return false;
        try {
            Reflect.invoke(m, player);
            return true;
        } catch (RuntimeException brokenBindingOrAbsentEverywhere) {
            return false;
        }
    }

    static ActionBarResult sendActionBar(Object player, String message) {
        if (player == null) return ActionBarResult.NONE;
        String text = message == null ? "" : message;

        // The order is the Spigot component API, then a plain-String sendActionBar, then an
        // Adventure component. Throwable is caught, so linkage errors from missing classes also
        // mark a way broken.
        if (!spigotBarBroken) {
            try {
                if (sendSpigotActionBar(player, text)) return ActionBarResult.SPIGOT;
            } catch (Throwable notOnThisServer) {
                spigotBarBroken = true;
            }
        }
        if (!stringBarBroken) {
            Method m = Reflect.findMethod(player.getClass(), "sendActionBar", String.class);
            if (m != null) {
                try {
                    Reflect.invoke(m, player, text);
                    return ActionBarResult.PAPER_STRING;
                } catch (RuntimeException brokenBindingOrAbsentEverywhere) {
                    stringBarBroken = true;
                }
            }
        }
        if (!adventureBarBroken) {
            try {
                Object component = adventureComponent(text);
                if (component != null) {
                    // The lookup uses the component's runtime class as the parameter type.
                    Method m = Reflect.findMethod(player.getClass(), "sendActionBar", component.getClass());
                    if (m != null) {
                        Reflect.invoke(m, player, component);
                        return ActionBarResult.ADVENTURE;
                    }
                }
            } catch (Throwable notOnThisServer) {
                adventureBarBroken = true;
            }
        }
        return ActionBarResult.NONE;
    }

    private static boolean sendSpigotActionBar(Object player, String text) {
        // Needs player.spigot() and three BungeeCord chat classes. A missing class, sendMessage
        // overload or ACTION_BAR constant marks this way broken, while a null spigot() result only
        // returns false.
        Method spigotGetter = Reflect.findMethod(player.getClass(), "spigot");
        if (spigotGetter == null) return false;
        Class<?> chatMessageType;
        Class<?> baseComponent;
        Class<?> textComponent;
        try {
            chatMessageType = loader.forName("net.md_5.bungee.api.ChatMessageType");
            baseComponent = loader.forName("net.md_5.bungee.api.chat.BaseComponent");
            textComponent = loader.forName("net.md_5.bungee.api.chat.TextComponent");
        } catch (ClassNotFoundException notOnThisServer) {
            spigotBarBroken = true;
            return false;
        }
        Object spigot = Reflect.invoke(spigotGetter, player);
        if (spigot == null) return false;
        // An empty BaseComponent[] is built only to get the array class for the
        // sendMessage(ChatMessageType, BaseComponent[]) lookup.
        Class<?> arrayType = Array.newInstance(baseComponent, 0).getClass();
        Method send = Reflect.findMethod(spigot.getClass(), "sendMessage", chatMessageType, arrayType);
        if (send == null) {
            spigotBarBroken = true;
            return false;
        }
        Object actionBar = enumValue(chatMessageType, "ACTION_BAR");
        Method fromLegacy = Reflect.findMethod(textComponent, "fromLegacyText", String.class);
        if (actionBar == null || fromLegacy == null) {
            spigotBarBroken = true;
            return false;
        }
        // fromLegacyText turns §-coded text into components. An exception here reaches
        // sendActionBar and marks the way broken.
        Object components = Reflect.invoke(fromLegacy, null, text);
        Reflect.invoke(send, spigot, actionBar, components);
        return true;
    }

    /** enum 이 아니거나 해당 상수가 없으면 null. */
    private static Object enumValue(Class<?> type, String name) {
        // Enum.valueOf needs an enum class and throws IllegalArgumentException for an unknown
        // name. Both cases become null.
        if (!type.isEnum()) {
            return null;
        }
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object value = Enum.valueOf((Class) type, name);
            return value;
        } catch (IllegalArgumentException m) {
            return null;
        }
    }

    static Object adventureComponent(String message) {
        Class<?> factory;
        try {
            // Builds a component by deserializing §-coded text with the legacySection serializer.
            // Returns null when the class or a method is missing, but exceptions from the calls
            // propagate.
            factory = loader.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
        } catch (ClassNotFoundException notOnThisServer) {
            return null;
        }
        Method legacySection = Reflect.findMethod(factory, "legacySection");
        if (legacySection == null) return null;
        Object serializer = Reflect.invoke(legacySection, null);
        if (serializer == null) return null;
        Method deserialize = Reflect.findMethod(serializer.getClass(), "deserialize", String.class);
        if (deserialize == null) return null;
        return Reflect.invoke(deserialize, serializer, message);
    }

    private static boolean sendAdventureTitle(Object player, String title, String sub, int fadeIn, int stay, int fadeOut) {
        Object titleComponent = adventureComponent(title);
        Object subComponent = adventureComponent(sub);
        // Both components are needed, and null from either means Adventure cannot be used here.
        if (titleComponent == null || subComponent == null) return false;
        Class<?> titleClass;
        Class<?> timesClass;
        Class<?> componentClass;
        try {
            titleClass = loader.forName("net.kyori.adventure.title.Title");
            timesClass = loader.forName("net.kyori.adventure.title.Title$Times");
            componentClass = loader.forName("net.kyori.adventure.text.Component");
        } catch (ClassNotFoundException notOnThisServer) {
            return false;
        }
        // Fade values are in ticks of 50 ms each. For example, a fadeIn of 10 gives 500 ms.
        Duration in = Duration.ofMillis(fadeIn * 50L);
        Duration st = Duration.ofMillis(stay * 50L);
        Duration out = Duration.ofMillis(fadeOut * 50L);
        // Tries Times.times first and falls back to Times.of with the same three Durations.
        Method times = Reflect.findMethod(timesClass, "times", Duration.class, Duration.class, Duration.class);
        if (times == null) {
            times = Reflect.findMethod(timesClass, "of", Duration.class, Duration.class, Duration.class);
        }
        if (times == null) return false;
        Object timesObj = Reflect.invoke(times, null, in, st, out);
        // Title.title(Component, Component, Times) builds the title, and showTitle(Title) then
        // shows it to the player.
        Method of = Reflect.findMethod(titleClass, "title", componentClass, componentClass, timesClass);
        if (of == null) return false;
        Object titleObj = Reflect.invoke(of, null, titleComponent, subComponent, timesObj);
        Method show = Reflect.findMethod(player.getClass(), "showTitle", titleClass);
        if (show == null) return false;
        Reflect.invoke(show, player, titleObj);
        return true;
    }
}
