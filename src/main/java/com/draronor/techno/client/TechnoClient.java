/*
 * Client entrypoint that wires networking, block tints, block entity renderers, two HUD layers,
 * hotkeys and interaction handling. It also registers one end-of-tick handler that drives capture,
 * both key sets and the dazzle effect, and a disconnect handler that resets client-side show and
 * render state. The tint sources turn a block state's colour index into an opaque ARGB value
 * through LightColor.
 */
package com.draronor.techno.client;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.TechnoMod;
import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.LaserBlock;
import com.draronor.techno.block.LedStripBlock;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.client.render.AddonBeamRenderer;
import com.draronor.techno.client.render.BeamProjectorRenderer;
import com.draronor.techno.client.render.BeamSettings;
import com.draronor.techno.client.render.FlashPoolBlockRenderer;
import com.draronor.techno.client.render.LaserBeamRenderer;
import com.draronor.techno.client.render.LightPoolBlockRenderer;
import com.draronor.techno.client.render.LightPoolSettings;
import com.draronor.techno.client.render.MovingHeadBeamRenderer;
import com.draronor.techno.show.LightColor;

import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class TechnoClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ClientNetworking.register();
		// The light block uses lightTint, which also lists LIT as relevant. The fixtures use
		// fixtureTint with their own colour property, and the three moving head variants share
		// MovingHeadBlock.COLOR.
		BlockColorRegistry.register(List.of(lightTint()), ModRegistry.LIGHT);
		BlockColorRegistry.register(List.of(fixtureTint(LaserBlock.COLOR)), ModRegistry.LASER);
		BlockColorRegistry.register(List.of(fixtureTint(MovingHeadBlock.COLOR)), ModRegistry.MOVING_HEAD);
		BlockColorRegistry.register(List.of(fixtureTint(MovingHeadBlock.COLOR)), ModRegistry.MOVING_HEAD_UP);
		BlockColorRegistry.register(List.of(fixtureTint(MovingHeadBlock.COLOR)), ModRegistry.MOVING_HEAD_DOWN);
		BlockColorRegistry.register(List.of(fixtureTint(BeamBlock.COLOR)), ModRegistry.BEAM);

		// Each factory ignores its context and creates a fresh renderer.
		BlockEntityRendererRegistry.register(ModRegistry.LASER_BE, ctx -> new LaserBeamRenderer());
		BlockEntityRendererRegistry.register(ModRegistry.BEAM_BE, ctx -> new BeamProjectorRenderer());
		BlockEntityRendererRegistry.register(ModRegistry.MOVING_HEAD_BE, ctx -> new MovingHeadBeamRenderer());
		BlockEntityRendererRegistry.register(ModRegistry.ADDON_BE, ctx -> new AddonBeamRenderer());
		BlockEntityRendererRegistry.register(ModRegistry.LIGHT_BE, ctx -> new LightPoolBlockRenderer());
		BlockEntityRendererRegistry.register(ModRegistry.FLASH_RAMP_BE, ctx -> new FlashPoolBlockRenderer());
		// Only add-on blocks that are AddonLightBlock instances get this tint. The LED strip is
		// registered separately below with its own property.
		for (Block block : ModRegistry.ADDON_BLOCKS) {
			if (block instanceof AddonLightBlock) {
				BlockColorRegistry.register(List.of(fixtureTint(AddonLightBlock.COLOR)), block);
			}
		}
		BlockColorRegistry.register(List.of(fixtureTint(LedStripBlock.COLOR)), ModRegistry.ADDON_STRIP);
		// Both layers are appended in order, so the live HUD is added after the dazzle layer.
		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("draronor_techno", "flash_dazzle"),
				(graphics, tickTracker) -> FlashDazzle.render(graphics));
		HudElementRegistry.addLast(
				Identifier.fromNamespaceAndPath("draronor_techno", "live_hud"),
				(graphics, tickTracker) -> LiveHud.render(graphics));
		FlashKeys.init();
		LiveKeys.init();
		LiveInteract.register();
		// Runs once per client tick in a fixed order. Capture is updated first, then both key
		// handlers, then the dazzle effect.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			DjCapture.tick();
			FlashKeys.tick(client);
			LiveKeys.tick(client);
			FlashDazzle.tick(client);
		});
		// Leaving the world resets client-side show state and render settings.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Without this reset, capture, dazzle, live controls, pool and transparency settings
			// from one session would carry into the next world.
			DjCapture.stop();
			FlashDazzle.clear();
			LiveControls.clear();
			LightPoolSettings.setPools(false);
			BeamSettings.setTransparency(BeamSettings.DEFAULT_TRANSPARENCY);
		});
		TechnoMod.LOGGER.info("Draronor Techno client ready");
	}

	/** Tint for the light block from its colour index; always opaque. */
	private static BlockTintSource lightTint() {
		return new BlockTintSource() {
			@Override
			public int color(BlockState state) {
				// OR-ing with 0xFF000000 sets the alpha byte to full. For example, an rgb of
				// 0x00FF00 becomes 0xFF00FF00.
				return 0xFF000000 | LightColor.byIndex(state.getValue(LightBlock.COLOR)).rgb();
			}

			@Override
			public Set<Property<?>> relevantProperties() {
				return Set.of(LightBlock.COLOR, LightBlock.LIT);
			}
		};
	}

	/**
	 * Builds a tint source for any integer colour property. It declares only that property as
	 * relevant, so other state changes do not re-tint the block.
	 */
	private static BlockTintSource fixtureTint(IntegerProperty property) {
		return new BlockTintSource() {
			@Override
			public int color(BlockState state) {
				// The same opaque colour lookup as lightTint, but read from the given property.
				return 0xFF000000 | LightColor.byIndex(state.getValue(property)).rgb();
			}

			@Override
			public Set<Property<?>> relevantProperties() {
				return Set.of(property);
			}
		};
	}
}
