/*
 * Stand-in for Simple Voice Chat's VolumeCategory: a named volume slider that channels can be put
 * in, made with its Builder.
 */
package de.maxhenkel.voicechat.api;

public interface VolumeCategory {
    interface Builder {
        Builder setId(String id);

        Builder setName(String name);

        Builder setDescription(String description);

        VolumeCategory build();
    }
}
