/*
 * Renders add-on light fixtures through the shared BeamRenderState. Extraction copies kind,
 * segment count, speed and pattern into the state, runs the base extraction, then computes light
 * pools itself with the fixture's pattern motion applied. Submission queues custom beam geometry
 * only while the beam is active, and always submits pools. draw and computeAnimatedPools both
 * temporarily change yaw, pitch and, per cone, the origin, then restore them. They use the same
 * motion formulas, so the pools land where the visible beam points.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.entity.AddonLightBlockEntity;
import com.draronor.techno.show.AddonKind;
import com.draronor.techno.show.BeamPattern;
import com.draronor.techno.show.Pattern;
import com.draronor.techno.show.RotationPlan;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

/** Beam renderer for add-on light fixtures, drawn as cones of the projector frustum. */
public final class AddonBeamRenderer extends BeamRenderer<AddonLightBlockEntity> {
	@Override
	protected float originY() {
		return 0.7F;
	}

	@Override
	public void extractRenderState(AddonLightBlockEntity entity, BeamRenderState state, float tickProgress,
			Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling) {
		// These values are set before the base extraction, which provides state.active and the
		// pool fields read below.
		state.addonKind = entity.kind().ordinal();
		state.segments = entity.kind().segments();
		// Speed is at least 1, so animation formulas that multiply by it never stop.
		state.speed = Math.max(1, entity.speed());
		state.pattern = entity.pattern();
		super.extractRenderState(entity, state, tickProgress, cameraPos, crumbling);
		// Pools also appear for an enabled, lit fixture whose beam is inactive.
		state.poolActive = state.active || (entity.enabled() && entity.lit());
		// Reset so that a count from an earlier frame is not reused when pools are skipped.
		state.poolCount = 0;
		if (state.poolActive) {
			computeAnimatedPools(state, entity, cameraPos);
		}
	}

	/** Pools are computed by this renderer with the fixture's animation applied. */
	@Override
	protected boolean computePoolsInExtract() {
		return false;
	}

	@Override
	protected float poolHalfAngle(BeamRenderState state) {
		// The switch expression has no default, so a new AddonKind constant will not compile until
		// it is given an angle here.
		return switch (AddonKind.byOrdinal(state.addonKind)) {
			case CEILING -> 72.0F;
			case WALL -> 58.0F;
			case FLOOR_LAMP -> 66.0F;
			case WASH -> 64.0F;
			case STRIP -> 58.0F;
			case SUNSTRIP -> 34.0F;
			case BLINDER -> 62.0F;
			case GARLAND -> 38.0F;
			case DISCO_BALL -> 30.0F;
			case WORKLIGHT -> 56.0F;
			case UV -> 22.0F;
			case EXIT -> 60.0F;
			case BEACON -> 28.0F;
		};
	}

	private static void computeAnimatedPools(BeamRenderState state, AddonLightBlockEntity entity, Vec3 cameraPos) {
		// Without a level, poolCount stays 0.
		if (entity.getLevel() == null) {
			return;
		}
		Vec3 origin = Vec3.atLowerCornerOf(entity.getBlockPos())
				.add(state.originX, state.originY, state.originZ);
		// Fixtures more than 110 blocks from the camera get no pools. Comparing squared distances
		// avoids a square root.
		if (cameraPos.distanceToSqr(origin) > 110.0 * 110.0) {
			return;
		}
		float yaw0 = state.yaw;
		float pitch0 = state.pitch;
		float anim = state.animation;
		float speed = Math.max(1, state.speed);
		// Apply the same pattern motion as draw() so the pools follow the visible beam.
		BeamPattern pattern = RotationPlan.beamPatternFor(Pattern.VALUES[Pattern.clamp(state.pattern)]);
		switch (pattern) {
			// SWEEP swings yaw by up to ±30 degrees. For example, with anim 10 and speed 2,
			// sin(1.0) ≈ 0.84 gives an offset of about +25 degrees.
			case SWEEP -> state.yaw = yaw0 + (float) Math.sin(anim * 0.05 * speed) * 30.0F;
			case WAVE -> {
				state.yaw = yaw0 + (float) Math.sin(anim * 0.05 * speed) * 24.0F;
				state.pitch = pitch0 + (float) Math.sin(anim * 0.035 * speed) * 12.0F;
			}
			// RANDOM jumps yaw in whole steps within [-60, 60]. For example, with anim 10, speed 1
			// and kind ordinal 0, the step is (int) 1.2 = 1, floorMod(37, 121) = 37, and the
			// offset is -23.
			case RANDOM -> state.yaw = yaw0 + Math.floorMod((int) (anim * 0.12F * speed) * 37 + state.addonKind * 13, 121) - 60.0F;
			default -> {
			}
		}
		// Beacons and disco balls spin constantly.
		AddonKind kind = AddonKind.byOrdinal(state.addonKind);
		// These spin rates match drawBeacon (7) and drawDisco (5), so the pools follow the
		// rotating beam.
		if (kind == AddonKind.BEACON) {
			state.yaw += anim * speed * 7.0F;
		} else if (kind == AddonKind.DISCO_BALL) {
			state.yaw += anim * speed * 5.0F;
		}
		// For beam fixtures the pool range is capped near the visible beam length.
		double poolRange = kind.beams()
				? Math.min(state.poolRadius + 1.5D, Math.max(2.0D, state.range) + 1.5D)
				: state.poolRadius + 1.5D;
		state.poolCount = LightPool.compute(state.pools, entity.getLevel(), entity.getBlockPos(), origin,
				direction(state.yaw, state.pitch), state.poolRadius, poolRange,
				state.poolIntensity, state.poolHalfAngle);
		// The unmodified angles are restored because draw applies the motion again from these
		// values. Leaving the offsets in place would apply the motion twice.
		state.yaw = yaw0;
		state.pitch = pitch0;
	}

	@Override
	public void submit(BeamRenderState state, PoseStack pose, SubmitNodeCollector collector,
			CameraRenderState camera) {
		// Pools are submitted even when the beam is inactive, matching the wider poolActive rule
		// used in extraction.
		if (state.active) {
			collector.submitCustomGeometry(pose, BEAM_TYPE, (matrices, vertices) -> draw(state, matrices, vertices));
		}
		submitPools(state, pose, collector);
	}

	/** Applies the pattern's motion and draws the fixture's cones. */
	private static void draw(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices) {
		// Drops the alpha byte and keeps only the 24-bit colour.
		int rgb = state.rgb & 0xFFFFFF;
		float anim = state.animation;
		AddonKind kind = AddonKind.byOrdinal(state.addonKind);
		float yaw0 = state.yaw;
		float pitch0 = state.pitch;
		// dim starts at 1 on every draw. Only STROBE lowers it, and cone multiplies every cone's
		// alpha by it.
		state.dim = 1.0F;
		BeamPattern pattern = RotationPlan.beamPatternFor(Pattern.VALUES[Pattern.clamp(state.pattern)]);
		float speed = Math.max(1, state.speed);
		switch (pattern) {
			case SWEEP -> state.yaw = yaw0 + (float) Math.sin(anim * 0.05 * speed) * 30.0F;
			case WAVE -> {
				state.yaw = yaw0 + (float) Math.sin(anim * 0.05 * speed) * 24.0F;
				state.pitch = pitch0 + (float) Math.sin(anim * 0.035 * speed) * 12.0F;
			}
			case RANDOM -> state.yaw = yaw0 + Math.floorMod((int) (anim * 0.12F * speed) * 37 + state.addonKind * 13, 121) - 60.0F;
			// The strobe flips every 2 animation units. For example, anim 3 gives (int) 1.5 = 1,
			// which is odd, so dim is 0.08. anim 4 gives 2, which is even, so dim is 1.0.
			case STROBE -> state.dim = (((int) (anim * 0.5F)) & 1) == 0 ? 1.0F : 0.08F;
			default -> {
			}
		}
		switch (kind) {
			case SUNSTRIP -> drawBar(state, pose, vertices, rgb, anim);
			case WASH -> {
				// Three cones at -16, 0 and +16 degrees of yaw, tilted 3 degrees.
				for (int ray = -1; ray <= 1; ray++) {
					cone(state, pose, vertices, 0.5F, 0.5F, 0.5F, state.yaw + ray * 16.0F, state.pitch + 3.0F,
							state.range * 0.90F, 0.19F * state.spread, rgb, 0.80F);
				}
			}
			case BLINDER -> {
				// BLINDER has its own strobe flag. Under the STROBE pattern, state.dim also
				// applies inside cone, so both factors multiply.
				float strobeDim = state.strobe && (((int) (anim * 0.5F)) & 1) != 0 ? 0.08F : 1.0F;
				float reach = Math.min(state.range, 6.5F);
				cone(state, pose, vertices, 0.5F, 0.6F, 0.5F, state.yaw, state.pitch, reach, 0.18F * state.spread, rgb, 0.95F * strobeDim);
				for (int side = -1; side <= 1; side += 2) {
					cone(state, pose, vertices, 0.5F, 0.6F, 0.5F, state.yaw + side * 22.0F, state.pitch, reach * 0.8F, 0.13F * state.spread, rgb, 0.70F * strobeDim);
				}
			}
			case GARLAND -> drawGarland(state, pose, vertices, rgb, anim);
			case DISCO_BALL -> drawDisco(state, pose, vertices, rgb, anim);
			case WORKLIGHT -> drawWorklight(state, pose, vertices, rgb);
			case UV -> cone(state, pose, vertices, 0.5F, 0.7F, 0.5F, state.yaw, state.pitch, state.range,
					0.065F * state.spread, rgb, 0.92F);
			case BEACON -> drawBeacon(state, pose, vertices, rgb, anim);
			// Kinds not listed, such as CEILING, WALL, FLOOR_LAMP, STRIP and EXIT, draw no cones
			// here, although they can still have pools.
			default -> {
			}
		}
		// Restores the shared state so pool submission and later frames see the unmodified values.
		state.yaw = yaw0;
		state.pitch = pitch0;
		state.dim = 1.0F;
	}

	/** Sun Strip: a row of segments along the bar, chasing one hot segment at a time. */
	private static void drawBar(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices, int rgb, float anim) {
		float[] axis = barAxis(state.yaw);
		// At least two segments, so the centring below always spans a real row.
		int segments = Math.max(2, state.segments);
		int hot = (int) (anim * state.speed * 0.12F);
		for (int i = 0; i < segments; i++) {
			// The offset centres the row on the block. With 4 segments, i = 0..3 gives offsets
			// -0.3375, -0.1125, 0.1125 and 0.3375. Each segment also fans out by 5 degrees of yaw.
			float offset = (i - (segments - 1) * 0.5F) * 0.225F;
			// The hot segment is the one where (i + hot) mod segments is 0. With hot = 1 and 4
			// segments that is i = 3, so the hot segment moves backwards along the row as hot
			// grows.
			boolean isHot = Math.floorMod(i + hot, segments) == 0;
			cone(state, pose, vertices, 0.5F + axis[0] * offset, 0.78F, 0.5F + axis[1] * offset,
					state.yaw + (i - (segments - 1) * 0.5F) * 5.0F, state.pitch, state.range * 0.75F,
					0.06F * state.spread, rgb, isHot ? 1.0F : 0.30F);
		}
	}

	/** Disco Ball: beams spread evenly around a rotating spin; the speed stat sets the spin rate. */
	private static void drawDisco(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices, int rgb, float anim) {
		float spin = anim * state.speed * 5.0F;
		// Beams are spaced 360 / beams degrees apart. Pitch cycles through -30, -12 and 6 by i %
		// 3, and odd beams are drawn at 0.62 brightness.
		int beams = Math.max(1, state.segments);
		float reach = Math.min(state.range, 14.0F);
		for (int i = 0; i < beams; i++) {
			float yaw = spin + i * (360.0F / beams);
			float pitch = -30.0F + (i % 3) * 18.0F;
			float beamDim = (i % 2 == 0) ? 1.0F : 0.62F;
			cone(state, pose, vertices, 0.5F, 0.75F, 0.5F, yaw, pitch, reach, 0.0667F * state.spread, rgb, beamDim);
		}
	}

	/** Beacon: a beam rotating from the aim, with three fading trailing beams, pulsing on a 24-unit cycle. */
	private static void drawBeacon(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices, int rgb, float anim) {
		float turn = state.yaw + anim * state.speed * 7.0F;
		// cycle is the fraction of the way through a 24-unit period. For example, anim 30 gives 6
		// / 24 = 0.25, which falls past 0.2, so intensity is 0.22.
		float cycle = anim % 24.0F / 24.0F;
		float intensity = cycle < 0.12F ? 1.0F : cycle < 0.2F ? 0.45F : 0.22F;
		int rings = 3;
		// Trailing beams lag 9, 18 and 27 degrees behind. Their reach factors are 0.76, 0.62 and
		// 0.48, and their brightness factors are 0.32, 0.22 and 0.12.
		for (int i = 1; i <= rings; i++) {
			cone(state, pose, vertices, 0.5F, 0.7F, 0.5F, turn - i * 9.0F, state.pitch,
					state.range * (0.90F - i * 0.14F), 0.14F * state.spread, rgb, intensity * (0.42F - i * 0.10F));
		}
		cone(state, pose, vertices, 0.5F, 0.7F, 0.5F, turn, state.pitch, state.range * 0.90F,
				0.14F * state.spread, rgb, intensity);
	}

	/** Worklight: three fixed beams fanned 20 degrees apart. */
	private static void drawWorklight(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices, int rgb) {
		for (int ray = -1; ray <= 1; ray++) {
			cone(state, pose, vertices, 0.5F, 0.55F, 0.5F, state.yaw + ray * 20.0F, state.pitch + 3.0F,
					state.range, 0.14F * state.spread, rgb, 0.75F);
		}
	}

	/** Garland: a row of dim strands where one clock-chosen strand flares. */
	private static void drawGarland(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices, int rgb, float anim) {
		float[] axis = barAxis(state.yaw);
		int segments = Math.max(2, state.segments);
		// Unlike drawBar, this clock advances with a 0.1 factor, and reach is capped at 1.6 so the
		// strands stay short.
		int bright = (int) (anim * 0.1F * Math.max(1, state.speed));
		float reach = Math.min(1.6F, state.range);
		for (int i = 0; i < segments; i++) {
			float offset = (i - (segments - 1) * 0.5F) * 0.22F;
			boolean isBright = Math.floorMod(bright + i, segments) == 0;
			cone(state, pose, vertices, 0.5F + axis[0] * offset, 0.70F, 0.5F + axis[1] * offset,
					state.yaw, state.pitch, reach, 0.14F * state.spread, rgb, isBright ? 1.0F : 0.22F);
		}
	}

	/**
	 * Returns the XZ unit vector perpendicular to the cone direction (sin yaw, cos yaw) used in
	 * cone. At yaw 0 this is (1, 0), so rows lie across the beam.
	 */
	private static float[] barAxis(float yaw) {
		double rad = Math.toRadians(yaw);
		return new float[]{(float) Math.cos(rad), (float) -Math.sin(rad)};
	}

	private static void cone(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertices,
			float ox, float oy, float oz, float yaw, float pitch, float range, float radius,
			int rgb, float intensity) {
		// Cones whose alpha is at or below 0.015, or whose range is at or below 0.05, are not
		// drawn.
		float alpha = intensity * (state.dim * BeamSettings.opacity());
		if (alpha <= 0.015F || range <= 0.05F) {
			return;
		}
		float rawYaw = (float) Math.toRadians(yaw);
		float rawPitch = (float) Math.toRadians(pitch);
		// Converts yaw and pitch to a unit direction. Yaw 0 with pitch 0 gives (0, 0, 1), and yaw
		// 90 gives (1, 0, 0).
		float rawHorizontal = (float) Math.cos(rawPitch);
		float rawX = (float) Math.sin(rawYaw) * rawHorizontal;
		float rawY = (float) Math.sin(rawPitch);
		float rawZ = (float) Math.cos(rawYaw) * rawHorizontal;
		// The per-cone origin is handed to addFrustum through the state's origin fields. The
		// previous values are saved here and put back afterwards, so later cones and pool
		// submission see the fixture's own origin.
		float savedX = state.originX;
		float savedY = state.originY;
		float savedZ = state.originZ;
		state.originX = ox;
		state.originY = oy;
		state.originZ = oz;
		addFrustum(state, pose, vertices, rawX, rawY, rawZ, 0.0F, 1.0F, radius, rgb, alpha, range);
		state.originX = savedX;
		state.originY = savedY;
		state.originZ = savedZ;
	}
}
