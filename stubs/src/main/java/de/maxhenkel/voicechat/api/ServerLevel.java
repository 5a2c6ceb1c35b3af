/*
 * Stand-in for Simple Voice Chat's ServerLevel: the voice chat's wrapper around a game level.
 */
package de.maxhenkel.voicechat.api;

public interface ServerLevel {}
