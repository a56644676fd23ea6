// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

import java.util.Locale;

/** Item and block types: a selection of the game's, the ones menus and reasons commonly name. */
public enum Material {
    AIR, CAVE_AIR(false), VOID_AIR(false), WATER(false), LAVA(false), FIRE(false),
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, BOOKSHELF, IRON_HELMET, LIGHT_BLUE_DYE, MILK_BUCKET,
    OAK_LOG, OAK_PLANKS, GLASS, GLASS_PANE, WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE,
    MAGENTA_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    LIGHT_GRAY_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE, BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_WOOL, LIME_WOOL, RED_WOOL, LIME_CONCRETE,
    RED_CONCRETE, YELLOW_CONCRETE, LIME_DYE, RED_DYE, GRAY_DYE, GREEN_DYE,
    YELLOW_DYE, ORANGE_DYE, PAPER, BOOK, WRITABLE_BOOK, WRITTEN_BOOK,
    ENCHANTED_BOOK, KNOWLEDGE_BOOK, MAP, FILLED_MAP, NAME_TAG, PLAYER_HEAD,
    SKELETON_SKULL, ZOMBIE_HEAD, CREEPER_HEAD, BARRIER, STRUCTURE_VOID, ARROW,
    SPECTRAL_ARROW, COMPASS, RECOVERY_COMPASS, CLOCK, SPYGLASS, BELL,
    LEAD, OAK_SIGN, OAK_DOOR, IRON_DOOR, IRON_BARS, COBWEB,
    CHEST, ENDER_CHEST, HOPPER, ANVIL, LEVER, OAK_BUTTON,
    STONE_BUTTON, REDSTONE, REDSTONE_TORCH, TORCH, OBSERVER, DIAMOND,
    EMERALD, GOLD_INGOT, IRON_INGOT, NETHER_STAR, BEACON, TOTEM_OF_UNDYING,
    EXPERIENCE_BOTTLE, WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD,
    NETHERITE_SWORD, BOW, CROSSBOW, SHIELD, TRIDENT, IRON_PICKAXE,
    DIAMOND_PICKAXE, IRON_AXE, DIAMOND_AXE, FISHING_ROD, FLINT_AND_STEEL, SHEARS,
    IRON_CHESTPLATE, DIAMOND_CHESTPLATE, ELYTRA, FEATHER, ENDER_PEARL, ENDER_EYE,
    TNT, BUCKET, WATER_BUCKET, LAVA_BUCKET, POTION, SPLASH_POTION,
    GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, APPLE, BREAD, COOKIE, SLIME_BALL,
    MAGMA_CREAM, BONE, ROTTEN_FLESH, SPIDER_EYE, BLAZE_ROD, FIREWORK_ROCKET,
    POPPY, DANDELION, SUNFLOWER, OAK_SAPLING, COMMAND_BLOCK, SCAFFOLDING;

    private final boolean item;

    Material() { this(true); }

    Material(boolean item) { this.item = item; }

    /** Whether an item stack can be of this type. */
    public boolean isItem() { return item; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    /**
     * The material named by {@code name} as a player would write it: any case, an optional
     * {@code minecraft:} prefix, spaces or hyphens for underscores. Null when there is none.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        key = key.replaceAll("[\\s-]+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
