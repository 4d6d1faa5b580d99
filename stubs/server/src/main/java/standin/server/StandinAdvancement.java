package standin.server;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;

/** Stand-in of an advancement fired by the console word {@code advance}: a key and a display with an optional title. */
public class StandinAdvancement implements Advancement {
    private final NamespacedKey key;
    private final Display display;

    StandinAdvancement(String key, String title) { this.key = NamespacedKey.fromString(key); this.display = new Display(title); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public AdvancementDisplay getDisplay() { return display; }

    /** Display data: the title (null when none was given), announced in chat. */
    public static final class Display implements AdvancementDisplay {
        private final String title;
        Display(String title) { this.title = title; }
        @Override public String getTitle() { return title; }
        @Override public boolean shouldAnnounceChat() { return true; }
    }
}
