/*
 * Builds every block, block item, block-entity type and the creative tab as static constants, then
 * puts them into the game registries when init() runs. Static fields initialize in textual order,
 * so each key exists before the block or item whose properties carry it, each block before its
 * item, and ADDON_BLOCKS before the block-entity type built from it. init() constructs nothing: it
 * registers the prebuilt objects, fills the tab through a Fabric event and logs once, so it must
 * run before anything looks these ids up. A second call would register every key again. Every id
 * shares one namespace through id().
 */
package com.draronor.techno;

import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.block.LaptopBlock;
import com.draronor.techno.block.LaserBlock;
import com.draronor.techno.block.LedStripBlock;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.block.LightNodeBlock;
import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.block.MovingHeadDownBlock;
import com.draronor.techno.block.MovingHeadUpBlock;
import com.draronor.techno.block.SpeakerBlock;
import com.draronor.techno.block.entity.AddonLightBlockEntity;
import com.draronor.techno.block.entity.BeamProjectorBlockEntity;
import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.draronor.techno.block.entity.LaserBlockEntity;
import com.draronor.techno.block.entity.LightBlockEntity;
import com.draronor.techno.block.entity.LightNodeBlockEntity;
import com.draronor.techno.block.entity.MovingHeadBlockEntity;
import com.draronor.techno.block.entity.SpeakerBlockEntity;
import com.draronor.techno.show.AddonKind;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Block, item, block-entity and creative-tab registry. Blocks and items carry
 * their id on their properties.
 */
public final class ModRegistry {

    /**
     * Private and empty, so the class is never instantiated and everything is reached through
     * static members.
     */
    private ModRegistry() {
    }

    // =====================================================================
    // Keys
    // =====================================================================

    public static final ResourceKey<Block> LIGHT_BLOCK_KEY = blockKey("light");
    /**
     * Item keys reuse the block's path in the item registry, so a block and its item share an id
     * such as draronor_techno:light without clashing, because a ResourceKey pairs the id with its
     * registry.
     */
    public static final ResourceKey<Item> LIGHT_ITEM_KEY = itemKey("light");
    public static final ResourceKey<Block> SPEAKER_BLOCK_KEY = blockKey("speaker");
    public static final ResourceKey<Item> SPEAKER_ITEM_KEY = itemKey("speaker");
    public static final ResourceKey<Block> LAPTOP_BLOCK_KEY = blockKey("laptop");
    public static final ResourceKey<Item> LAPTOP_ITEM_KEY = itemKey("laptop");
    public static final ResourceKey<Block> LASER_BLOCK_KEY = blockKey("laser");
    public static final ResourceKey<Item> LASER_ITEM_KEY = itemKey("laser");
    public static final ResourceKey<Block> BEAM_BLOCK_KEY = blockKey("beam");
    public static final ResourceKey<Item> BEAM_ITEM_KEY = itemKey("beam");
    public static final ResourceKey<Block> MOVING_HEAD_BLOCK_KEY = blockKey("moving_head");
    public static final ResourceKey<Item> MOVING_HEAD_ITEM_KEY = itemKey("moving_head");
    public static final ResourceKey<Block> MOVING_HEAD_UP_BLOCK_KEY = blockKey("moving_head_up");
    public static final ResourceKey<Item> MOVING_HEAD_UP_ITEM_KEY = itemKey("moving_head_up");
    public static final ResourceKey<Block> MOVING_HEAD_DOWN_BLOCK_KEY = blockKey("moving_head_down");
    public static final ResourceKey<Item> MOVING_HEAD_DOWN_ITEM_KEY = itemKey("moving_head_down");
    public static final ResourceKey<Block> FLASH_RAMP_BLOCK_KEY = blockKey("flash_ramp");
    public static final ResourceKey<Item> FLASH_RAMP_ITEM_KEY = itemKey("flash_ramp");
    /**
     * Private, and there is no matching item key, so the light node gets no BlockItem and never
     * appears in the tab. Its block below has destroy time -1, which the game treats as
     * unbreakable, blast resistance 3,600,000, no collision and is replaceable. Its light level is
     * exactly its LEVEL property.
     */
    private static final ResourceKey<Block> LIGHT_NODE_BLOCK_KEY = blockKey("light_node");
    /**
     * The ADDON_*_KEY constants reach setId through addon(), but init() registers addon blocks and
     * items under blockKey(k.key()) and itemKey(k.key()). Each path here must therefore equal the
     * key() of the AddonKind at the same index in ADDON_BLOCKS, or the registered id differs from
     * the id on the properties.
     */
    public static final ResourceKey<Block> ADDON_LED_BAR_KEY = blockKey("led_bar");
    public static final ResourceKey<Item> ADDON_LED_BAR_ITEM_KEY = itemKey("led_bar");
    public static final ResourceKey<Block> ADDON_WASH_KEY = blockKey("wash_light");
    public static final ResourceKey<Item> ADDON_WASH_ITEM_KEY = itemKey("wash_light");
    public static final ResourceKey<Block> ADDON_BLINDER_KEY = blockKey("blinder");
    public static final ResourceKey<Item> ADDON_BLINDER_ITEM_KEY = itemKey("blinder");
    public static final ResourceKey<Block> ADDON_CEILING_KEY = blockKey("ceiling_light");
    public static final ResourceKey<Item> ADDON_CEILING_ITEM_KEY = itemKey("ceiling_light");
    public static final ResourceKey<Block> ADDON_WALL_KEY = blockKey("wall_light");
    public static final ResourceKey<Item> ADDON_WALL_ITEM_KEY = itemKey("wall_light");
    public static final ResourceKey<Block> ADDON_FLOOR_LAMP_KEY = blockKey("floor_lamp");
    public static final ResourceKey<Item> ADDON_FLOOR_LAMP_ITEM_KEY = itemKey("floor_lamp");
    public static final ResourceKey<Block> ADDON_STRIP_KEY = blockKey("led_strip");
    public static final ResourceKey<Item> ADDON_STRIP_ITEM_KEY = itemKey("led_strip");
    public static final ResourceKey<Block> ADDON_GARLAND_KEY = blockKey("garland");
    public static final ResourceKey<Item> ADDON_GARLAND_ITEM_KEY = itemKey("garland");
    public static final ResourceKey<Block> ADDON_DISCO_BALL_KEY = blockKey("disco_ball");
    public static final ResourceKey<Item> ADDON_DISCO_BALL_ITEM_KEY = itemKey("disco_ball");
    public static final ResourceKey<Block> ADDON_WORKLIGHT_KEY = blockKey("worklight");
    public static final ResourceKey<Item> ADDON_WORKLIGHT_ITEM_KEY = itemKey("worklight");
    public static final ResourceKey<Block> ADDON_UV_KEY = blockKey("uv_lamp");
    public static final ResourceKey<Item> ADDON_UV_ITEM_KEY = itemKey("uv_lamp");
    public static final ResourceKey<Block> ADDON_BEACON_KEY = blockKey("beacon");
    public static final ResourceKey<Item> ADDON_BEACON_ITEM_KEY = itemKey("beacon");
    public static final ResourceKey<Block> ADDON_EXIT_KEY = blockKey("exit_light");
    public static final ResourceKey<Item> ADDON_EXIT_ITEM_KEY = itemKey("exit_light");

    // =====================================================================
    // Blocks & items
    // =====================================================================

    public static final LightBlock LIGHT = new LightBlock(BlockBehaviour.Properties.of()
            .setId(LIGHT_BLOCK_KEY)
            .mapColor(MapColor.SNOW)
            .strength(0.3f)
            .sound(SoundType.GLASS)
            .lightLevel(state -> state.getValue(LightBlock.LIT) ? 15 : 0)
            .noOcclusion());

    /**
     * Speaker and laptop set no lightLevel, so they keep the default of 0 in every state.
     */
    public static final SpeakerBlock SPEAKER = new SpeakerBlock(BlockBehaviour.Properties.of()
            .setId(SPEAKER_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.8f)
            .sound(SoundType.WOOD)
            .noOcclusion());

    /**
     * The laptop gets no block-entity type below, unlike the other fixtures. Its item is both the
     * tab icon and the first tab entry.
     */
    public static final LaptopBlock LAPTOP = new LaptopBlock(BlockBehaviour.Properties.of()
            .setId(LAPTOP_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.8f)
            .sound(SoundType.METAL)
            .noOcclusion());

    /**
     * Constant light 7 in every state, whereas BEAM gives 7 only while its LIT property is true.
     */
    public static final LaserBlock LASER = new LaserBlock(BlockBehaviour.Properties.of()
            .setId(LASER_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.6f)
            .sound(SoundType.METAL)
            .lightLevel(state -> 7)
            .noOcclusion());

    /**
     * getValue(BeamBlock.LIT) is read for each state, so the block's state definition must include
     * LIT. Toggling LIT switches the light between 7 and 0.
     */
    public static final BeamBlock BEAM = new BeamBlock(BlockBehaviour.Properties.of()
            .setId(BEAM_BLOCK_KEY)
            .mapColor(MapColor.COLOR_MAGENTA)
            .strength(0.6f)
            .sound(SoundType.METAL)
            .lightLevel(state -> state.getValue(BeamBlock.LIT) ? 7 : 0)
            .noOcclusion());

    /**
     * All three moving heads share strength 0.7, metal sound and a constant light level of 8. One
     * MOVING_HEAD_BE type below serves them all.
     */
    public static final MovingHeadBlock MOVING_HEAD = new MovingHeadBlock(BlockBehaviour.Properties.of()
            .setId(MOVING_HEAD_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.7f)
            .sound(SoundType.METAL)
            .lightLevel(state -> 8)
            .noOcclusion());

    /**
     * Declared as MovingHeadBlock but built as the subclass MovingHeadUpBlock, so isMovingHead()
     * and code typed on the base class accept it; MOVING_HEAD_DOWN follows the same pattern.
     */
    public static final MovingHeadBlock MOVING_HEAD_UP = new MovingHeadUpBlock(BlockBehaviour.Properties.of()
            .setId(MOVING_HEAD_UP_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.7f)
            .sound(SoundType.METAL)
            .lightLevel(state -> 8)
            .noOcclusion());

    public static final MovingHeadBlock MOVING_HEAD_DOWN = new MovingHeadDownBlock(BlockBehaviour.Properties.of()
            .setId(MOVING_HEAD_DOWN_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.7f)
            .sound(SoundType.METAL)
            .lightLevel(state -> 8)
            .noOcclusion());

    // === Addons ============================================================
    public static final LedStripBlock ADDON_STRIP = new LedStripBlock(BlockBehaviour.Properties.of()
            .setId(ADDON_STRIP_KEY)
            .mapColor(MapColor.COLOR_LIGHT_GRAY)
            .strength(0.3f)
            .sound(SoundType.GLASS)
            .lightLevel(LedStripBlock::lightLevel)
            .noOcclusion());

    /**
     * Each addon() call builds an AddonLightBlock for one AddonKind with a shared strength of 0.4;
     * only sound and map colour vary per line. Light comes from the kind: ADDON_BLINDER emits
     * BLINDER's lightLevel() while LIT and 0 otherwise.
     */
    public static final AddonLightBlock ADDON_LED_BAR = addon(ADDON_LED_BAR_KEY, AddonKind.SUNSTRIP, SoundType.METAL, MapColor.COLOR_BLACK);
    public static final AddonLightBlock ADDON_WASH = addon(ADDON_WASH_KEY, AddonKind.WASH, SoundType.METAL, MapColor.COLOR_BLACK);
    public static final AddonLightBlock ADDON_BLINDER = addon(ADDON_BLINDER_KEY, AddonKind.BLINDER, SoundType.METAL, MapColor.COLOR_BLACK);
    public static final AddonLightBlock ADDON_CEILING = addon(ADDON_CEILING_KEY, AddonKind.CEILING, SoundType.GLASS, MapColor.SNOW);
    public static final AddonLightBlock ADDON_WALL = addon(ADDON_WALL_KEY, AddonKind.WALL, SoundType.GLASS, MapColor.SNOW);
    public static final AddonLightBlock ADDON_FLOOR_LAMP = addon(ADDON_FLOOR_LAMP_KEY, AddonKind.FLOOR_LAMP, SoundType.METAL, MapColor.COLOR_GRAY);
    public static final AddonLightBlock ADDON_GARLAND = addon(ADDON_GARLAND_KEY, AddonKind.GARLAND, SoundType.GLASS, MapColor.COLOR_BLACK);
    public static final AddonLightBlock ADDON_DISCO_BALL = addon(ADDON_DISCO_BALL_KEY, AddonKind.DISCO_BALL, SoundType.METAL, MapColor.COLOR_LIGHT_GRAY);
    public static final AddonLightBlock ADDON_WORKLIGHT = addon(ADDON_WORKLIGHT_KEY, AddonKind.WORKLIGHT, SoundType.METAL, MapColor.COLOR_YELLOW);
    public static final AddonLightBlock ADDON_UV = addon(ADDON_UV_KEY, AddonKind.UV, SoundType.METAL, MapColor.COLOR_PURPLE);
    public static final AddonLightBlock ADDON_BEACON = addon(ADDON_BEACON_KEY, AddonKind.BEACON, SoundType.METAL, MapColor.COLOR_ORANGE);
    public static final AddonLightBlock ADDON_EXIT = addon(ADDON_EXIT_KEY, AddonKind.EXIT, SoundType.GLASS, MapColor.COLOR_GREEN);

    /**
     * Each block field must be declared above its item, because naming it earlier in a static
     * initializer is a forward reference that the compiler rejects.
     */
    public static final BlockItem LIGHT_ITEM = new BlockItem(LIGHT, new Item.Properties().setId(LIGHT_ITEM_KEY));
    public static final BlockItem SPEAKER_ITEM = new BlockItem(SPEAKER, new Item.Properties().setId(SPEAKER_ITEM_KEY));
    public static final BlockItem LAPTOP_ITEM = new BlockItem(LAPTOP, new Item.Properties().setId(LAPTOP_ITEM_KEY));
    public static final BlockItem LASER_ITEM = new BlockItem(LASER, new Item.Properties().setId(LASER_ITEM_KEY));
    public static final BlockItem BEAM_ITEM = new BlockItem(BEAM, new Item.Properties().setId(BEAM_ITEM_KEY));
    public static final BlockItem MOVING_HEAD_ITEM = new BlockItem(MOVING_HEAD, new Item.Properties().setId(MOVING_HEAD_ITEM_KEY));
    public static final BlockItem MOVING_HEAD_UP_ITEM = new BlockItem(MOVING_HEAD_UP, new Item.Properties().setId(MOVING_HEAD_UP_ITEM_KEY));
    public static final BlockItem MOVING_HEAD_DOWN_ITEM = new BlockItem(MOVING_HEAD_DOWN, new Item.Properties().setId(MOVING_HEAD_DOWN_ITEM_KEY));

    /**
     * Gives the same plain BlockItem that addonItem() would. ADDON_STRIP is the separately built
     * LedStripBlock, yet it sits at index 6 of both addon arrays, so the loop in init() registers
     * it with the other addons.
     */
    public static final BlockItem ADDON_STRIP_ITEM = new BlockItem(ADDON_STRIP, new Item.Properties().setId(ADDON_STRIP_ITEM_KEY));
    public static final BlockItem ADDON_LED_BAR_ITEM = addonItem(ADDON_LED_BAR, ADDON_LED_BAR_ITEM_KEY);
    public static final BlockItem ADDON_WASH_ITEM = addonItem(ADDON_WASH, ADDON_WASH_ITEM_KEY);
    public static final BlockItem ADDON_BLINDER_ITEM = addonItem(ADDON_BLINDER, ADDON_BLINDER_ITEM_KEY);
    public static final BlockItem ADDON_CEILING_ITEM = addonItem(ADDON_CEILING, ADDON_CEILING_ITEM_KEY);
    public static final BlockItem ADDON_WALL_ITEM = addonItem(ADDON_WALL, ADDON_WALL_ITEM_KEY);
    public static final BlockItem ADDON_FLOOR_LAMP_ITEM = addonItem(ADDON_FLOOR_LAMP, ADDON_FLOOR_LAMP_ITEM_KEY);
    public static final BlockItem ADDON_GARLAND_ITEM = addonItem(ADDON_GARLAND, ADDON_GARLAND_ITEM_KEY);
    public static final BlockItem ADDON_DISCO_BALL_ITEM = addonItem(ADDON_DISCO_BALL, ADDON_DISCO_BALL_ITEM_KEY);
    public static final BlockItem ADDON_WORKLIGHT_ITEM = addonItem(ADDON_WORKLIGHT, ADDON_WORKLIGHT_ITEM_KEY);
    public static final BlockItem ADDON_UV_ITEM = addonItem(ADDON_UV, ADDON_UV_ITEM_KEY);
    public static final BlockItem ADDON_BEACON_ITEM = addonItem(ADDON_BEACON, ADDON_BEACON_ITEM_KEY);
    public static final BlockItem ADDON_EXIT_ITEM = addonItem(ADDON_EXIT, ADDON_EXIT_ITEM_KEY);

    /** Indexed in the same order as AddonKind.VALUES. */
    public static final Block[] ADDON_BLOCKS = {
            ADDON_LED_BAR, ADDON_WASH, ADDON_BLINDER, ADDON_CEILING,
            ADDON_WALL, ADDON_FLOOR_LAMP, ADDON_STRIP, ADDON_GARLAND,
            ADDON_DISCO_BALL, ADDON_WORKLIGHT, ADDON_UV, ADDON_BEACON, ADDON_EXIT
    };

    /**
     * Must have the same length and order as ADDON_BLOCKS. init() registers ADDON_ITEMS[i] under
     * the key of AddonKind.VALUES[i], and the creative tab lists the items in this order.
     */
    public static final BlockItem[] ADDON_ITEMS = {
            ADDON_LED_BAR_ITEM, ADDON_WASH_ITEM, ADDON_BLINDER_ITEM, ADDON_CEILING_ITEM,
            ADDON_WALL_ITEM, ADDON_FLOOR_LAMP_ITEM, ADDON_STRIP_ITEM, ADDON_GARLAND_ITEM,
            ADDON_DISCO_BALL_ITEM, ADDON_WORKLIGHT_ITEM, ADDON_UV_ITEM, ADDON_BEACON_ITEM,
            ADDON_EXIT_ITEM
    };

    /**
     * Nothing above refers to it, so declaring it after the addon arrays is harmless. It emits 15
     * while FlashRampBlock.LIT is true and 0 otherwise, the same range as LIGHT.
     */
    public static final FlashRampBlock FLASH_RAMP = new FlashRampBlock(BlockBehaviour.Properties.of()
            .setId(FLASH_RAMP_BLOCK_KEY)
            .mapColor(MapColor.COLOR_BLACK)
            .strength(0.5f)
            .sound(SoundType.METAL)
            .lightLevel(state -> state.getValue(FlashRampBlock.LIT) ? 15 : 0)
            .noOcclusion());

    public static final BlockItem FLASH_RAMP_ITEM = new BlockItem(FLASH_RAMP, new Item.Properties().setId(FLASH_RAMP_ITEM_KEY));

    // =====================================================================
    // Creative tab
    // =====================================================================

    public static final ResourceKey<CreativeModeTab> MAIN_TAB_KEY =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, id("main"));

    /**
     * The icon is a supplier, so the LAPTOP_ITEM stack is made when the tab asks for it, not at
     * this line. No entries are given here; they are added by the output event registered in
     * init().
     */
    public static final CreativeModeTab MAIN_TAB = FabricCreativeModeTab.builder()
            .title(Component.translatable("itemGroup.draronor_techno.main"))
            .icon(() -> new ItemStack(LAPTOP_ITEM))
            .build();

    // =====================================================================
    // Light node
    // =====================================================================

    public static final LightNodeBlock LIGHT_NODE = new LightNodeBlock(BlockBehaviour.Properties.of()
            .setId(LIGHT_NODE_BLOCK_KEY)
            .mapColor(MapColor.NONE)
            .strength(-1.0f, 3_600_000.0f)
            .noCollision()
            .noOcclusion()
            .replaceable()
            .lightLevel(state -> state.getValue(LightNodeBlock.LEVEL)));

    // =====================================================================
    // Block entities
    // =====================================================================

    public static final BlockEntityType<LightBlockEntity> LIGHT_BE = FabricBlockEntityTypeBuilder
            .create(LightBlockEntity::new, LIGHT).build();
    /**
     * Each type pairs an entity constructor reference with the blocks it is valid for; a block
     * missing from that list is not covered by the type.
     */
    public static final BlockEntityType<SpeakerBlockEntity> SPEAKER_BE = FabricBlockEntityTypeBuilder
            .create(SpeakerBlockEntity::new, SPEAKER).build();
    public static final BlockEntityType<LaserBlockEntity> LASER_BE = FabricBlockEntityTypeBuilder
            .create(LaserBlockEntity::new, LASER).build();
    public static final BlockEntityType<BeamProjectorBlockEntity> BEAM_BE = FabricBlockEntityTypeBuilder
            .create(BeamProjectorBlockEntity::new, BEAM).build();
    /**
     * One type covers all three moving-head variants, so their entities share one class and one
     * registered id, moving_head.
     */
    public static final BlockEntityType<MovingHeadBlockEntity> MOVING_HEAD_BE = FabricBlockEntityTypeBuilder
            .create(MovingHeadBlockEntity::new, MOVING_HEAD, MOVING_HEAD_UP, MOVING_HEAD_DOWN).build();
    public static final BlockEntityType<FlashRampBlockEntity> FLASH_RAMP_BE = FabricBlockEntityTypeBuilder
            .create(FlashRampBlockEntity::new, FLASH_RAMP).build();
    /**
     * Built from the whole ADDON_BLOCKS array, which is fully initialized by this point. All
     * thirteen addons, the LedStripBlock included, share AddonLightBlockEntity under the id addon.
     */
    public static final BlockEntityType<AddonLightBlockEntity> ADDON_BE = FabricBlockEntityTypeBuilder
            .create(AddonLightBlockEntity::new, ADDON_BLOCKS).build();
    /**
     * The light node has a block-entity type even though it has no item.
     */
    public static final BlockEntityType<LightNodeBlockEntity> LIGHT_NODE_BE = FabricBlockEntityTypeBuilder
            .create(LightNodeBlockEntity::new, LIGHT_NODE).build();

    // =====================================================================
    // Registration
    // =====================================================================

    public static void init() {
        // Fixture blocks are registered with the same key constants that were passed to setId, so
        // each registered id equals the id on the block's properties.
        Registry.register(BuiltInRegistries.BLOCK, LIGHT_BLOCK_KEY, LIGHT);
        Registry.register(BuiltInRegistries.BLOCK, SPEAKER_BLOCK_KEY, SPEAKER);
        Registry.register(BuiltInRegistries.BLOCK, LAPTOP_BLOCK_KEY, LAPTOP);
        Registry.register(BuiltInRegistries.BLOCK, LASER_BLOCK_KEY, LASER);
        Registry.register(BuiltInRegistries.BLOCK, BEAM_BLOCK_KEY, BEAM);
        Registry.register(BuiltInRegistries.BLOCK, MOVING_HEAD_BLOCK_KEY, MOVING_HEAD);
        Registry.register(BuiltInRegistries.BLOCK, MOVING_HEAD_UP_BLOCK_KEY, MOVING_HEAD_UP);
        Registry.register(BuiltInRegistries.BLOCK, MOVING_HEAD_DOWN_BLOCK_KEY, MOVING_HEAD_DOWN);
        Registry.register(BuiltInRegistries.BLOCK, FLASH_RAMP_BLOCK_KEY, FLASH_RAMP);
        Registry.register(BuiltInRegistries.BLOCK, LIGHT_NODE_BLOCK_KEY, LIGHT_NODE);

        // Index i ties together ADDON_BLOCKS[i], ADDON_ITEMS[i] and AddonKind.VALUES[i]. With 13
        // blocks, VALUES needs at least 13 entries or the lookup throws
        // ArrayIndexOutOfBoundsException. Reordering one array and not the others would register a
        // block under another kind's id.
        for (int i = 0; i < ADDON_BLOCKS.length; i++) {
            AddonKind k = AddonKind.VALUES[i];
            // Each addon's item is registered directly after its block in the same pass. Fixture
            // items, by contrast, wait until every fixture block is in.
            Registry.register(BuiltInRegistries.BLOCK, blockKey(k.key()), ADDON_BLOCKS[i]);
            Registry.register(BuiltInRegistries.ITEM, itemKey(k.key()), ADDON_ITEMS[i]);
        }

        Registry.register(BuiltInRegistries.ITEM, LIGHT_ITEM_KEY, LIGHT_ITEM);
        Registry.register(BuiltInRegistries.ITEM, SPEAKER_ITEM_KEY, SPEAKER_ITEM);
        Registry.register(BuiltInRegistries.ITEM, LAPTOP_ITEM_KEY, LAPTOP_ITEM);
        Registry.register(BuiltInRegistries.ITEM, LASER_ITEM_KEY, LASER_ITEM);
        Registry.register(BuiltInRegistries.ITEM, BEAM_ITEM_KEY, BEAM_ITEM);
        Registry.register(BuiltInRegistries.ITEM, MOVING_HEAD_ITEM_KEY, MOVING_HEAD_ITEM);
        Registry.register(BuiltInRegistries.ITEM, MOVING_HEAD_UP_ITEM_KEY, MOVING_HEAD_UP_ITEM);
        Registry.register(BuiltInRegistries.ITEM, MOVING_HEAD_DOWN_ITEM_KEY, MOVING_HEAD_DOWN_ITEM);
        Registry.register(BuiltInRegistries.ITEM, FLASH_RAMP_ITEM_KEY, FLASH_RAMP_ITEM);

        // The tab is registered before its output listener. The listener adds entries in the order
        // written: laptop first, then the other fixtures, then the thirteen addon items in
        // ADDON_ITEMS order.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, MAIN_TAB_KEY, MAIN_TAB);
        // The cast gives the lambda the ModifyOutput functional type, whose single parameter is
        // typed FabricCreativeModeTabOutput.
        CreativeModeTabEvents.modifyOutputEvent(MAIN_TAB_KEY).register((CreativeModeTabEvents.ModifyOutput) (FabricCreativeModeTabOutput output) -> {
            output.accept(LAPTOP_ITEM);
            output.accept(LIGHT_ITEM);
            output.accept(SPEAKER_ITEM);
            output.accept(LASER_ITEM);
            output.accept(BEAM_ITEM);
            output.accept(MOVING_HEAD_ITEM);
            output.accept(MOVING_HEAD_UP_ITEM);
            output.accept(MOVING_HEAD_DOWN_ITEM);
            output.accept(FLASH_RAMP_ITEM);
            for (BlockItem item : ADDON_ITEMS) output.accept(item);
        });

        // Block-entity types are registered by plain id() paths rather than keys. They can reuse a
        // block's path, such as light, because each registry keeps its own ids.
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("light"), LIGHT_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("speaker"), SPEAKER_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("laser"), LASER_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("beam"), BEAM_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("moving_head"), MOVING_HEAD_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("flash_ramp"), FLASH_RAMP_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("addon"), ADDON_BE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("light_node"), LIGHT_NODE_BE);

        // The count of 13 is fixed text and is not read from ADDON_BLOCKS.length.
        TechnoMod.LOGGER.info("Registered lights, speakers, laptop, lasers, moving heads, flash ramps, 13 accessories and the creative tab");
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    public static boolean isAddon(Block block) {
        // Delegates entirely to AddonLightBlock.isAddon, so both entry points give the same
        // answer.
        return AddonLightBlock.isAddon(block);
    }

    /**
     * True for MOVING_HEAD, MOVING_HEAD_UP and MOVING_HEAD_DOWN, since their classes are
     * MovingHeadBlock or its subclasses. False for null, as instanceof always is.
     */
    public static boolean isMovingHead(Block block) {
        return block instanceof MovingHeadBlock;
    }

    /**
     * The light lambda captures kind, so each block reads its own kind's lightLevel() while LIT is
     * true and returns 0 otherwise; the block's state must define AddonLightBlock.LIT. key goes to
     * setId and must match the id init() later registers the block under.
     */
    private static AddonLightBlock addon(ResourceKey<Block> key, AddonKind kind, SoundType sound, MapColor color) {
        return new AddonLightBlock(kind, BlockBehaviour.Properties.of()
                .setId(key)
                .mapColor(color)
                .strength(0.4f)
                .sound(sound)
                .lightLevel(state -> state.getValue(AddonLightBlock.LIT) ? kind.lightLevel() : 0)
                .noOcclusion());
    }

    /**
     * A plain BlockItem whose properties carry the item key; no addon-specific settings are
     * applied.
     */
    private static BlockItem addonItem(Block block, ResourceKey<Item> key) {
        return new BlockItem(block, new Item.Properties().setId(key));
    }

    /**
     * Every key and block-entity id in this class passes through here, so changing the namespace
     * changes all registered ids. For example, id("beam") gives draronor_techno:beam.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("draronor_techno", path);
    }

    /**
     * Used both by the static key constants and by the addon loop in init(). The same path always
     * yields a key equal to the matching constant.
     */
    private static ResourceKey<Block> blockKey(String path) {
        return ResourceKey.create(Registries.BLOCK, id(path));
    }

    /**
     * Mirrors blockKey() in the item registry, so itemKey("led_bar") and blockKey("led_bar") share
     * an id but are distinct keys.
     */
    private static ResourceKey<Item> itemKey(String path) {
        return ResourceKey.create(Registries.ITEM, id(path));
    }
}
