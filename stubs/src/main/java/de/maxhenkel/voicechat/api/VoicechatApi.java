/*
 * Stand-in for Simple Voice Chat's VoicechatApi: the API handed to plugins; the server side is
 * VoicechatServerApi.
 */
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {}
