/*
 * Lets a screen report a target position and check and take DeskDataS2C data.
 */
package com.draronor.techno.client.screen;

import com.draronor.techno.net.DeskDataS2C;

public interface TechnoScreen {
    long targetPos();

    boolean accepts(DeskDataS2C data);

    void apply(DeskDataS2C data);
}
