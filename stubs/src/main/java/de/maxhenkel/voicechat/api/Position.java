/*
 * Stand-in for Simple Voice Chat's Position: a point in a level, made by createPosition.
 */
package de.maxhenkel.voicechat.api;

public interface Position {}
