/* Stand-in for Minecraft's ParticleOptions: what ServerLevel.sendParticles is asked to show. */
package net.minecraft.core.particles;

public interface ParticleOptions {}
