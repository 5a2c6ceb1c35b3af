/*
 * Stand-in for Simple Voice Chat's VoicechatPlugin: what a mod's "voicechat" entrypoint
 * implements; the host calls initialize with its API at server start.
 */
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {}
}
