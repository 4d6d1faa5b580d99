/*
 * Keeps one persistent, invulnerable, AI-less entity for each shop kind and key pair, and opens
 * that shop when a player right-clicks it. Markers live in two concurrent maps, one by cache key
 * and one by entity UUID, which registerNpc and unregisterNpc keep in step. Every create, move and
 * remove rewrites the YAML file through a temp-file swap. Interaction, damage and fire handlers
 * identify NPCs by UUID. Startup and chunk loads schedule ChunkNpcCheck, which deletes tagged
 * entities that are no longer tracked and respawns tracked ones missing from the chunk. When the
 * Folia server class is present, delayed work and entity removal go through Folia schedulers found
 * by reflection; otherwise they use the Bukkit scheduler or direct calls.
 */
package com.zendeno.pickguard.shop;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 상점 NPC — 상점마다 Mannequin(없으면 Villager) 엔터티 하나를 두고,
 * 우클릭하면 상점창을 연다. 위치 데이터는 별도 YAML 파일에 저장한다.
 *
 * 스레드: Folia 에서는 엔터티 스케줄러/리전 스케줄러를 리플렉션으로 쓰고,
 * 그 외 서버에서는 Bukkit 스케줄러를 쓴다.
 */
public final class ShopNpcManager implements Listener {

    /** 클릭 시 상점을 여는 위임 인터페이스. */
    public interface ShopClickHandler {
        /**
         * Receives the marker's kind and key, not its display label.
         */
        void use(Player player, String kind, String shopKey);
    }

    /** 상점 열림 여부와 NPC 관리 권한 확인. */
    public interface ShopPermissions {
        /**
         * When this returns false, a click shows a "shop stopped" message and the click handler is
         * not called.
         */
        boolean isOpen();
        /**
         * Gates removing and moving an NPC; creating one does not consult it.
         */
        boolean canManage(Player player, String kind, String shopKey);
    }

    /** 상점 NPC 를 구분하는 스코어보드 태그. */
    private static final String SHOP_NPC_TAG = "pickguard_shop_npc";

    private final JavaPlugin plugin;
    private final File file;
    private final ShopClickHandler clickHandler;
    private final ShopPermissions permissions;
    /**
     * Detected once in the constructor. It selects the reflective scheduler paths and turns off
     * the world-scan fallback in findEntity.
     */
    private final boolean foliaServer;

    /** 상점 키 → 마커 — 동일 상점 NPC 중복 생성 방지. */
    private final Map<String, ShopMarker> npcsByKey = new ConcurrentHashMap<>();
    /** 엔터티 UUID → 마커 — 클릭/데미지 처리에서 NPC 엔터티를 식별. */
    private final Map<UUID, ShopMarker> npcsByUuid = new ConcurrentHashMap<>();
    /** 플레이어별 마지막 클릭 시각 — interactEntity+interactAt 더블 호출 디바운스. */
    private final Map<UUID, Long> lastClickTimes = new ConcurrentHashMap<>();
    /** 1회 경고 로그 제한 (경고 폭주 방지). */
    private final Set<String> warnedKeys = ConcurrentHashMap.newKeySet();

    /**
     * The file is loaded before anything is scheduled, so the startup checks see the saved
     * markers. Markers keep their saved entity UUIDs, so surviving entities are recognised without
     * a respawn. Markers whose world is not loaded get no startup check.
     */
    public ShopNpcManager(JavaPlugin plugin, File file, ShopClickHandler clickHandler, ShopPermissions permissions) {
        this.plugin = plugin;
        this.file = file;
        this.clickHandler = clickHandler;
        this.permissions = permissions;
        this.foliaServer = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        loadNpcs();
        // 부팅 시 기존 NPC 의 청크마다 20tick 뒤 확인을 예약.
        for (ShopMarker marker : new ArrayList<>(npcsByKey.values())) {
            Location loc = toLocation(marker);
            if (loc != null) {
                // The check receives the marker's own x and z and derives the chunk from them.
                // Attempt 0 allows up to 10 retries while the chunk's entities are still loading.
                runLater(loc, 20L, new ChunkNpcCheck(loc.getWorld(), marker.x, marker.z, 0));
            }
        }
    }

    // ------------------------------------------------------------------
    // NPC 라이프사이클 (생성/제거/이동 + 저장)
    // ------------------------------------------------------------------

    /**
     * 현재 위치에 상점 NPC 생성. 오류 시 메시지 문자열 반환, 성공 시 null.
     */
    public String createShopNpc(Player player, String kind, String shopKey, String displayName) {
        // Errors come back as a player-facing message, and null means success. A null displayName
        // falls back to shopKey as the label.
        if (player == null || kind == null || shopKey == null) {
            return "상점 정보가 비어 있어요.";
        }
        String key = ShopMarker.makeKey(kind, shopKey);
        // There is at most one NPC per kind + shop key pair.
        if (npcsByKey.containsKey(key)) {
            return "이 상점의 NPC 가 이미 있어요. 옮기려면 /상점 npc이동 · /유저상점 npc이동 을 써 주세요.";
        }
        // The NPC stands at the player's feet with the player's yaw and pitch. The player becomes
        // the creator, whose UUID later supplies the Mannequin skin.
        Location loc = player.getLocation();
        ShopMarker marker = new ShopMarker(null, kind, shopKey, player.getUniqueId(),
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(),
                displayName == null ? shopKey : displayName);
        Entity entity = spawnNpcEntity(marker, loc);
        if (entity == null) {
            return "NPC 를 만들지 못했어요. 콘솔을 확인해 주세요.";
        }
        // Registration happens only after a successful spawn, so a failed spawn leaves the maps
        // and the file untouched. The save comes after registration so the file records the new
        // entity UUID.
        registerNpc(marker, entity.getUniqueId());
        saveNpcs();
        return null;
    }

    /**
     * 시선 광선과 NPC 히트박스를 교차해 바라보고 있는 NPC 엔터티를 찾아 제거.
     */
    public String removeLookedAtNpc(Player player) {
        // Only registered NPCs within 5 blocks can be found, because both the nearby search box
        // and the ray length are 5.
        Entity target = findTargetNpc(player);
        if (target == null) {
            return "바라보는 상점 NPC 가 없어요. (5칸 안에서 NPC 를 바라봐 주세요)";
        }
        ShopMarker marker = npcsByUuid.get(target.getUniqueId());
        if (marker == null) {
            return "바라보는 상점 NPC 가 없어요.";
        }
        if (!permissions.canManage(player, marker.kind, marker.key)) {
            return "이 NPC 를 지울 권한이 없어요.";
        }
        // The entity is removed directly here rather than through removeEntity.
        target.remove();
        unregisterNpc(marker);
        saveNpcs();
        return "상점 NPC 를 지웠어요.";
    }

    /**
     * 해당 상점의 NPC 를 현재 위치로 이동.
     * 새 엔터티를 스폰해 데이터를 갱신한 뒤 기존 엔터티를 제거한다.
     */
    public String moveShopNpc(Player player, String kind, String shopKey) {
        String key = ShopMarker.makeKey(kind, shopKey);
        ShopMarker marker = npcsByKey.get(key);
        if (marker == null) {
            return "이 상점의 NPC 가 없어요.";
        }
        if (!permissions.canManage(player, marker.kind, marker.key)) {
            return "이 NPC 를 옮길 권한이 없어요.";
        }
        // The old UUID is kept before unregistering, because the replacement marker gets the new
        // entity's UUID.
        UUID oldUuid = marker.entityUuid;
        Location loc = player.getLocation();
        // The replacement marker keeps kind, key, creator and label, and only the
        // position changes.
        ShopMarker moved = new ShopMarker(null, marker.kind, marker.key, marker.creatorUuid,
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(), marker.label);
        // The new entity is spawned first, so if that fails the old NPC and its registration stay
        // as they were.
        Entity entity = spawnNpcEntity(moved, loc);
        if (entity == null) {
            return "NPC 를 옮기지 못했어요. 콘솔을 확인해 주세요.";
        }
        // 기존 등록을 풀고 새 엔터티를 등록·저장한 뒤 옛 엔터티를 제거한다.
        unregisterNpc(marker);
        registerNpc(moved, entity.getUniqueId());
        saveNpcs();
        // If the old entity cannot be found, for example because its chunk is unloaded, it keeps
        // its tag but is no longer registered. The next ChunkNpcCheck for that chunk then deletes
        // it.
        removeEntity(oldUuid);
        return "상점 NPC 를 이 자리로 옮겼어요.";
    }

    /**
     * 상점 제거 시 연동 호출 — 대응하는 NPC 엔터티 + 데이터를 함께 제거한다.
     * 등록된 NPC 가 없으면 조용히 넘어간다.
     */
    public void removeShopNpc(String kind, String shopKey) {
        ShopMarker marker = npcsByKey.get(ShopMarker.makeKey(kind, shopKey));
        if (marker == null) {
            return;
        }
        unregisterNpc(marker);
        saveNpcs();
        // The marker is unregistered before the entity is removed, so an entity that cannot be
        // reached now is later treated as an untracked tagged NPC and cleaned up.
        removeEntity(marker.entityUuid);
    }

    // ------------------------------------------------------------------
    // 클릭 + 보호 가드
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Both interact events go through handleNpcClick. ignoreCancelled is false, so a
        // registered NPC still opens its shop even if another listener cancelled the click.
        handleNpcClick(event.getPlayer(), event.getRightClicked(), event);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = false)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        handleNpcClick(event.getPlayer(), event.getRightClicked(), event);
    }

    /**
     * The event is cancelled for any registered NPC, even when the click is then debounced or the
     * shop is closed, so the entity's default interaction never runs. Example: interactEntity at
     * t=1000 ms and interactAt at t=1003 ms from the same player give a 3 ms gap, which is under
     * 120, so the shop opens once. The timestamp is stored only for clicks that pass the debounce.
     */
    private void handleNpcClick(Player player, Entity entity, PlayerInteractEntityEvent event) {
        if (entity == null) return;
        ShopMarker marker = npcsByUuid.get(entity.getUniqueId());
        if (marker == null) return;
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        Long last = lastClickTimes.get(player.getUniqueId());
        if (last != null && now - last < 120) return;
        lastClickTimes.put(player.getUniqueId(), now);
        if (!permissions.isOpen()) {
            player.sendMessage(colorize("&6&l✦ 상점 &8» &c&l✖ &c상점이 지금 멈춰 있어요 &7(잠시 뒤에 다시 와 주세요)"));
            return;
        }
        // Any Throwable from the handler is logged rather than passed back into event dispatch.
        try {
            clickHandler.use(player, marker.kind, marker.key);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.WARNING, "상점 NPC 로 상점을 여는 중 오류", e);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Cancels every damage event against a registered NPC, on top of the invulnerable flag set
        // at spawn.
        if (npcsByUuid.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityCombust(EntityCombustEvent event) {
        if (npcsByUuid.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // The chunk index comes from the floored block coordinate shifted right by 4. For x=37.2,
        // 37>>4 gives chunk 2; for x=-0.5, the floor is -1, which gives chunk -1. Both branches
        // schedule the same check, so when scoreboard tags are supported every loaded chunk is
        // checked.
        Chunk chunk = event.getChunk();
        String worldName = chunk.getWorld().getName();
        boolean relevant = false;
        for (ShopMarker m : npcsByKey.values()) {
            if (!m.world.equals(worldName)) continue;
            int cx = floorToInt(m.x) >> 4;
            int cz = floorToInt(m.z) >> 4;
            if (cx == chunk.getX() && cz == chunk.getZ()) {
                relevant = true;
                break;
            }
        }
        int cx = chunk.getX();
        int cz = chunk.getZ();
        // The location is the chunk centre at y 64. For cx=2 that is x=40, and ChunkNpcCheck
        // derives 40>>4=2 from it, which is the same chunk. The y value only serves to place the
        // scheduled task.
        Location loc = new Location(chunk.getWorld(), (cx << 4) + 8, 64.0, (cz << 4) + 8);
        if (relevant) {
            // 관리 NPC 가 있는 청크 — 중복 제거 + 빠진 NPC 재스폰.
            runLater(loc, 10L, new ChunkNpcCheck(chunk.getWorld(),
                    loc.getX(), loc.getZ(), 0));
        } else if (supportsScoreboardTags()) {
            // 그 외 청크도 태그가 남은 상점 NPC 를 정리하도록 검사.
            runLater(loc, 10L, new ChunkNpcCheck(chunk.getWorld(),
                    loc.getX(), loc.getZ(), 0));
        }
    }

    // ------------------------------------------------------------------
    // 내부 entity 관리 + 저장
    // ------------------------------------------------------------------

    private Entity spawnNpcEntity(ShopMarker marker, Location loc) {
        // Returns null only when the world is null or the Villager spawn throws. Every property is
        // then applied through invokeReflective, so a method the server lacks is skipped without
        // error.
        World world = loc.getWorld();
        if (world == null) return null;
        Entity entity = null;
        // 1차: Mannequin. 이 EntityType 이 없는 서버에선 valueOf 가 실패해
        // null 로 계속 진행한다.
        EntityType mannequinType = null;
        try {
            // The constant is looked up by name, so on an API without MANNEQUIN this throws, the
            // error is swallowed, and the code goes straight to Villager.
            mannequinType = EntityType.valueOf("MANNEQUIN");
        } catch (Throwable ignored) {
            // 이 서버엔 Mannequin 이 없음 — villager 로 진행.
        }
        if (mannequinType != null) {
            try {
                entity = world.spawnEntity(loc, mannequinType);
                applyMannequinProfile(entity, marker.creatorUuid);
                invokeReflective(entity, "setImmovable", boolean.class, Boolean.TRUE);
            } catch (Throwable e) {
                // Any throw in this block falls back to a Villager, after removing an entity that
                // was already spawned, so two NPCs are not left standing.
                warnOnce("mannequin",
                        "Mannequin NPC 를 만들지 못해서 Villager 로 대신해요: " + e);
                if (entity != null) {
                    try { entity.remove(); } catch (Throwable ignored) {}
                }
                entity = null;
            }
        }
        // 2차: Villager.
        if (entity == null) {
            try {
                entity = world.spawnEntity(loc, EntityType.VILLAGER);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "상점 NPC 를 만들지 못했어요", e);
                return null;
            }
        }
        // The label is colorized using the & codes; a null label becomes an empty name.
        invokeReflective(entity, "setCustomName", String.class, colorize(marker.label));
        invokeReflective(entity, "setCustomNameVisible", boolean.class, Boolean.TRUE);
        invokeReflective(entity, "setInvulnerable", boolean.class, Boolean.TRUE);
        invokeReflective(entity, "setSilent", boolean.class, Boolean.TRUE);
        invokeReflective(entity, "setAI", boolean.class, Boolean.FALSE);
        invokeReflective(entity, "setPersistent", boolean.class, Boolean.TRUE);
        invokeReflective(entity, "setCollidable", boolean.class, Boolean.FALSE);
        invokeReflective(entity, "setRemoveWhenFarAway", boolean.class, Boolean.FALSE);
        // This tag is what isShopNpc later reads to recognise orphaned shop NPCs.
        invokeReflective(entity, "addScoreboardTag", String.class, SHOP_NPC_TAG);
        return entity;
    }

    /**
     * Mannequin 스킨을 주어진 UUID 의 프로필로 설정 (리플렉션 전용).
     * 필요한 클래스/메서드가 없으면 경고만 남긴다.
     */
    private void applyMannequinProfile(Entity entity, UUID uuid) {
        // Builds a Paper ResolvableProfile from the UUID through its static builder, then passes
        // it to Mannequin.setProfile. A null UUID leaves the default skin without any warning. Any
        // missing class or method logs once under the "profile" key.
        if (uuid == null) return;
        try {
            Class<?> profileClass = Class.forName("io.papermc.paper.datacomponent.item.ResolvableProfile");
            Class<?> builderClass = Class.forName("io.papermc.paper.datacomponent.item.ResolvableProfile$Builder");
            Class<?> dataBuilderClass = Class.forName("io.papermc.paper.datacomponent.DataComponentBuilder");
            Object resolvableProfile = profileClass.getMethod("resolvableProfile").invoke(null);
            Object builder = builderClass.getMethod("uuid", UUID.class).invoke(resolvableProfile, uuid);
            Object profileBuildable = dataBuilderClass.getMethod("build").invoke(builder);
            Class<?> mannequinClass = Class.forName("org.bukkit.entity.Mannequin");
            mannequinClass.getMethod("setProfile", profileClass).invoke(entity, profileBuildable);
        } catch (Throwable e) {
            warnOnce("profile", "Mannequin 스킨(프로필)을 넣지 못했어요 — 기본 스킨으로 보여요: " + e);
        }
    }

    /**
     * 플레이어 시선 광선과 가장 먼저 교차하는 NPC 엔터티를 반환.
     */
    private Entity findTargetNpc(Player player) {
        // The hitbox is 0.9 wide (half-width 0.45) and 2.0 tall from the entity's feet, tested
        // along a 5-block ray from the eyes. The smallest entry distance wins, so an NPC hidden
        // behind a nearer one is not chosen.
        Location eye = player.getEyeLocation();
        double[] dir = ShopGeometry.directionVector(eye.getYaw(), eye.getPitch());
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity candidate : player.getNearbyEntities(5, 5, 5)) {
            if (!npcsByUuid.containsKey(candidate.getUniqueId())) continue;
            Location loc = candidate.getLocation();
            double t = ShopGeometry.rayBoxDistance(
                    eye.getX(), eye.getY(), eye.getZ(),
                    dir,
                    loc.getX(), loc.getY(), loc.getZ(),
                    0.45, 2.0, 5.0);
            if (t >= 0 && t < bestT) {
                bestT = t;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * 해당 UUID 의 엔터티를 제거. Folia 에서는 엔터티 자신의 스케줄러에서 제거한다.
     */
    private void removeEntity(UUID uuid) {
        // Does nothing if the entity cannot be found. On Folia the removal runs later on the
        // entity's own scheduler rather than immediately.
        if (uuid == null) return;
        Entity entity = findEntity(uuid);
        if (entity == null) {
            return;
        }
        if (!foliaServer) {
            entity.remove();
            return;
        }
        try {
            Object scheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
            // The scheduler's method is picked by the name run and three parameters. It receives
            // the plugin, a consumer that removes the entity, and null.
            Method run = findMethod(scheduler.getClass(), "run", 3);
            run.invoke(scheduler, plugin, (Consumer<Object>) t -> entity.remove(), null);
        } catch (Throwable e) {
            warnOnce("entitysched", "Folia 엔티티 스케줄러를 쓰지 못했어요: " + e);
        }
    }

    /**
     * 서버 전체에서 UUID 의 엔터티를 조회.
     */
    private Entity findEntity(UUID uuid) {
        // Server.getEntity is called by reflection, so a missing method, or an entity that is not
        // loaded, gives null here rather than an error.
        Object result = invokeReflective(Bukkit.getServer(), "getEntity",
                UUID.class, uuid);
        if (result instanceof Entity) return (Entity) result;
        // Folia 가 아니면 모든 월드를 훑어 찾는다.
        if (foliaServer) return null;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (uuid.equals(entity.getUniqueId())) return entity;
            }
        }
        return null;
    }

    /**
     * 서버에서 Entity.getScoreboardTags 를 지원하면 true.
     */
    private boolean supportsScoreboardTags() {
        // Probed by reflection on every call, and onChunkLoad calls it on each chunk load.
        try {
            Entity.class.getMethod("getScoreboardTags");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 상점 NPC 태그가 붙은 엔터티면 true. 태그를 읽지 못하면 false. */
    private boolean isShopNpc(Entity entity) {
        // With a null parameter class this calls the no-argument getter. Any failure yields null
        // and so false, which means entities whose tags cannot be read are never deleted as
        // orphans.
        Object tags = invokeReflective(entity, "getScoreboardTags", null, null);
        return tags instanceof Collection
                && ((Collection<?>) tags).contains(SHOP_NPC_TAG);
    }

    /** 플랫폼별 지연 실행 — Folia는 region 스케줄러, 그 외는 Bukkit. */
    private void runLater(Location loc, long delay, Runnable run) {
        // Nothing is scheduled once the plugin is disabled.
        if (!plugin.isEnabled()) return;
        if (foliaServer) {
            try {
                Object rs = Bukkit.getServer().getClass()
                        .getMethod("getRegionScheduler").invoke(Bukkit.getServer());
                Method runDelayed = null;
                // The method is chosen as the runDelayed with four parameters whose second is a
                // Location. The delay is clamped to at least 1 tick, so a delay of 0 becomes 1.
                for (Method m : rs.getClass().getMethods()) {
                    if (m.getName().equals("runDelayed")
                            && m.getParameterTypes().length == 4
                            && m.getParameterTypes()[1] == Location.class) {
                        runDelayed = m;
                        break;
                    }
                }
                if (runDelayed == null) throw new NoSuchMethodException("runDelayed");
                runDelayed.invoke(rs, plugin, loc, (Consumer<Object>) task -> run.run(),
                        Math.max(1L, delay));
            } catch (Throwable e) {
                // On failure the task is dropped, and only the first such failure is logged.
                warnOnce("regionsched", "Folia 리전 스케줄러를 쓰지 못했어요: " + e);
            }
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, run, delay);
        }
    }

    private void registerNpc(ShopMarker marker, UUID uuid) {
        // The marker's previous UUID mapping is not removed here. ChunkNpcCheck drops it
        // beforehand, and move registers a new marker object instead.
        marker.entityUuid = uuid;
        npcsByKey.put(marker.cacheKey(), marker);
        npcsByUuid.put(uuid, marker);
    }

    private void unregisterNpc(ShopMarker marker) {
        // The two-argument remove deletes the key only while it still maps to this same marker, so
        // unregistering a stale marker cannot drop a newer one stored under the same key.
        npcsByKey.remove(marker.cacheKey(), marker);
        if (marker.entityUuid != null) npcsByUuid.remove(marker.entityUuid);
    }

    /**
     * A missing file leaves the registry empty. If reading fails partway, markers already read
     * stay registered and the error is logged.
     */
    private synchronized void loadNpcs() {
        if (!file.isFile()) return;
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            List<Map<?, ?>> list = config.getMapList("npcs");
            for (ShopMarker marker : ShopMarker.fromMaps(list)) {
                npcsByKey.put(marker.cacheKey(), marker);
                if (marker.entityUuid != null) npcsByUuid.put(marker.entityUuid, marker);
            }
        } catch (Throwable e) {
            plugin.getLogger().log(Level.WARNING, "상점 NPC 파일을 읽지 못했어요: " + file, e);
        }
    }

    /**
     * Synchronized so saves never overlap. It writes a snapshot of npcsByKey to a .tmp file,
     * deletes the old file, then renames the temp file into place. Failures are logged, not
     * thrown, so callers keep their in-memory changes.
     */
    private synchronized void saveNpcs() {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            YamlConfiguration config = new YamlConfiguration();
            List<Map<String, Object>> maps = ShopMarker.toMaps(new ArrayList<ShopMarker>(npcsByKey.values()));
            config.set("npcs", maps);
            File tmp = new File(file.getPath() + ".tmp");
            config.save(tmp);
            if (file.exists() && !file.delete()) {
                throw new IOException("예전 파일을 지우지 못했어요");
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("파일 이름을 바꾸지 못했어요");
            }
        } catch (Throwable e) {
            plugin.getLogger().log(Level.WARNING, "상점 NPC 파일을 저장하지 못했어요: " + file, e);
        }
    }

    /**
     * Returns null when the marker's world is not loaded.
     */
    private Location toLocation(ShopMarker marker) {
        World world = Bukkit.getWorld(marker.world);
        return world == null ? null : new Location(world, marker.x, marker.y, marker.z,
                marker.yaw, marker.pitch);
    }

    // ------------------------------------------------------------------
    // 청크 단위 NPC 확인 (중복 정리 + 스폰)
    // ------------------------------------------------------------------

    /**
     * 한 청크 안의 상점 NPC 확인:
     *  - 관리 UUID 가 아닌데 상점 NPC 태그가 붙은 엔터티는 제거한다.
     *  - 관리 NPC 중 이 청크에 엔터티가 없는 것은 다시 스폰하고, 스폰했으면 저장한다.
     *  - 청크의 엔터티가 아직 로드되지 않았으면 최대 10번까지 다시 시도한다.
     */
    final class ChunkNpcCheck implements Runnable {
        private final World world;
        private final int chunkX;
        private final int chunkZ;
        private final double x;
        private final double z;
        private final int attempt;
        ChunkNpcCheck(World world, double x, double z, int attempt) {
            this.world = world;
            this.x = x;
            this.z = z;
            this.attempt = attempt;
            // The chunk is fixed once from the floored block coordinates, while x and z are kept
            // so retries can be rescheduled at the same spot.
            this.chunkX = floorToInt(x) >> 4;
            this.chunkZ = floorToInt(z) >> 4;
        }

        @Override
        public void run() {
            try {
                // 청크가 로드돼 있지 않으면 그냥 끝낸다.
                if (!world.isChunkLoaded(chunkX, chunkZ)) return;
                // This runs only after the isChunkLoaded check, so the check never loads a chunk
                // itself.
                Chunk chunk = world.getChunkAt(chunkX, chunkZ);

                // 엔터티가 아직 로드되지 않았으면 잠시 대기 후 재시도.
                Object flag = invokeReflective(chunk, "isEntitiesLoaded", null, null);
                // A null result, meaning the method is absent, counts as loaded. FALSE retries
                // every 20 ticks for attempts 0 through 9, up to 10 retries, and after that gives
                // up silently.
                if (Boolean.FALSE.equals(flag)) {
                    if (attempt < 10) {
                        runLater(new Location(world, x, 64, z), 20L,
                                new ChunkNpcCheck(world, x, z, attempt + 1));
                    }
                    return;
                }

                // 관리 UUID 가 아닌 태그 붙은 NPC 를 모두 제거.
                Set<UUID> liveUuids = new HashSet<>();
                // Any tagged entity not in npcsByUuid is deleted, such as an old entity from a
                // move or remove that could not be reached at the time.
                for (Entity e : chunk.getEntities()) {
                    liveUuids.add(e.getUniqueId());
                    if (!npcsByUuid.containsKey(e.getUniqueId()) && isShopNpc(e)) {
                        e.remove();
                    }
                }
                // 관리 NPC 중 이 청크에 엔터티가 없는 것을 다시 스폰한다.
                boolean spawned = false;
                String worldName = world.getName();
                // Iterates over a snapshot, because registerNpc writes to npcsByKey during the
                // loop. Markers are filtered by world and by chunk.
                for (ShopMarker marker : new ArrayList<>(npcsByKey.values())) {
                    if (!marker.world.equals(worldName)) continue;
                    int mcx = floorToInt(marker.x) >> 4;
                    int mcz = floorToInt(marker.z) >> 4;
                    if (mcx != chunkX || mcz != chunkZ) continue;
                    if (marker.entityUuid != null && liveUuids.contains(marker.entityUuid)) {
                        continue; // 이미 살아 있음 — 재스폰 안 함.
                    }
                    // 그 사이에 다른 마커로 바뀐 경우를 대비해
                    // cacheKey 로 한 번 더 현재 레지스트리를 확인.
                    if (npcsByKey.get(marker.cacheKey()) != marker) continue;
                    Location loc = new Location(world, marker.x, marker.y, marker.z,
                            marker.yaw, marker.pitch);
                    Entity npc = spawnNpcEntity(marker, loc);
                    if (npc == null) continue;
                    // The stale UUID mapping is dropped first, because registerNpc only adds the
                    // new one.
                    if (marker.entityUuid != null) {
                        npcsByUuid.remove(marker.entityUuid);
                    }
                    registerNpc(marker, npc.getUniqueId());
                    spawned = true;
                }
                // The file is saved only when something respawned, so the changed entity UUIDs
                // persist.
                if (spawned) {
                    saveNpcs();
                }
            } catch (Throwable e) {
                // 예상치 못한 오류는 한 번만 경고로 남긴다.
                warnOnce("check", "상점 NPC 확인 중 오류: " + e);
            }
        }
    }

    // ------------------------------------------------------------------
    // 유틸리티
    // ------------------------------------------------------------------

    private static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * Floor keeps negative coordinates in the right block: a plain cast turns -0.5 into 0, but
     * floor gives -1.
     */
    private static int floorToInt(double value) {
        return (int) Math.floor(value);
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included. A primitive parameter class
     * such as boolean.class works with a boxed argument because reflection unboxes it. Any
     * failure, like a void method, returns null, and callers cannot tell the two apart.
     */
    private static Object invokeReflective(Object target, String methodName,
                                           Class<?> paramClass, Object arg) {
        try {
            Method m = paramClass == null
                    ? target.getClass().getMethod(methodName)
                    : target.getClass().getMethod(methodName, paramClass);
            m.setAccessible(true);
            return paramClass == null ? m.invoke(target) : m.invoke(target, arg);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the first public method with this name and parameter count, in the order getMethods
     * lists them.
     */
    private static Method findMethod(Class<?> cls, String name, int argc) throws NoSuchMethodException {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == argc) {
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Each key logs only its first message for the life of this manager, since keys are never
     * cleared.
     */
    private void warnOnce(String key, String message) {
        if (warnedKeys.add(key)) {
            plugin.getLogger().warning(message);
        }
    }
}
