/*
 * Hooks into Simple Voice Chat. On a server API it passes the API to SvcOutput and registers a
 * volume category whose id matches the category SvcOutput sets on its channels.
 */
package com.draronor.techno.voice;

import com.draronor.techno.TechnoMod;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

public final class SvcPlugin implements VoicechatPlugin {
    @Override
    public String getPluginId() {
        return "draronor_techno";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // The API is handed to SvcOutput before category registration, so a registration failure
        // still leaves audio output working.
        if (api instanceof VoicechatServerApi serverApi) {
            SvcOutput.setApi(serverApi);
            try {
                serverApi.registerVolumeCategory(serverApi.volumeCategoryBuilder()
                        .setId("techno_speakers").setName("Techno Speakers")
                        .setDescription("Draronor Techno speaker stream").build());
            } catch (Throwable registrationFailure) {
                // Registration failures are only logged.
                TechnoMod.LOGGER.debug("Volume category already registered", registrationFailure);
            }
        }
    }
}
