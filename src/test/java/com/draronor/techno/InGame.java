/*
 * Shared start of the in-game tests: each test gets a fresh config directory and a stand-in game,
 * driven by console lines as the program is; a few readers of the show document and of the light
 * at 0 64 2 keep the tests short.
 */
package com.draronor.techno;

import com.draronor.techno.block.LightBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.ShowData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

abstract class InGame {
    static final String LIGHT = "place draronor_techno:light 0 64 2";
    @TempDir Path config;
    Game game;

    @BeforeEach
    void startGame() { game = Game.start(config); }

    @AfterEach
    void quitGame() { game.quit(); }

    String run(String line) { return game.run(line); }

    ShowData data() { return SceneStore.get(game.server()).data(); }

    Path showFile() { return config.resolve("draronor_techno/show.json"); }

    BlockState state(int x, int y, int z) {
        return game.server().getLevel(Level.OVERWORLD).getBlockState(new BlockPos(x, y, z));
    }

    /** The light at 0 64 2 now and after each of n ticks. */
    List<BlockState> watch(int n) {
        List<BlockState> seen = new ArrayList<>(List.of(state(0, 64, 2)));
        for (int i = 0; i < n; i++) {
            run("tick");
            seen.add(state(0, 64, 2));
        }
        return seen;
    }

    /** How many times the light went from off to on. */
    static int flashes(List<BlockState> seen) {
        int n = 0;
        boolean was = true;
        for (BlockState s : seen) {
            if (s.getValue(LightBlock.LIT) && !was) n++;
            was = s.getValue(LightBlock.LIT);
        }
        return n;
    }
}
