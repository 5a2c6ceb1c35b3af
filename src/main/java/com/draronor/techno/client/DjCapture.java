/*
 * Captures audio on the client from a chosen input device and streams it to the server as DJ audio
 * for a laptop block. sync, serverState and toggle combine server permission, target presence and
 * the user switch, and start or stop a daemon worker from them. The worker opens the line, reads
 * 20 ms chunks, converts them to frames and queues them in OUTBOX. tick drains a few frames per
 * call into ClientNetworking.sendDjAudio. A generation counter, bumped under LOCK on every start
 * and stop, lets an old worker notice that it has been replaced and leave the shared state alone.
 */
package com.draronor.techno.client;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.TechnoMod;
import com.draronor.techno.audio.AudioDevices;
import com.draronor.techno.audio.AudioFrames;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class DjCapture {
    /**
     * With 20 ms chunks, 20 frames hold roughly 400 ms of audio; when the worker outpaces tick,
     * the oldest frames are dropped.
     */
    private static final int MAX_OUTBOX = 20;
    private static final int SEND_PER_TICK = 4;
    /**
     * Guards the handover of generation, thread and line between the start and stop paths and the
     * worker.
     */
    private static final Object LOCK = new Object();

    /**
     * Filled by the worker thread and drained by tick; a concurrent deque, because the two run on
     * different threads.
     */
    private static final ConcurrentLinkedDeque<short[]> OUTBOX = new ConcurrentLinkedDeque<>();
    private static volatile boolean running;
    /**
     * allowed needs both server permission and a present target; enabled is the user's own switch;
     * running means a worker is active.
     */
    private static volatile boolean allowed;
    private static volatile boolean enabled;
    private static volatile boolean hasTarget;
    private static volatile long targetPos;
    private static volatile String targetDim = "";
    // Bumped on every start/stop so stale capture threads can tell they are obsolete.
    private static volatile int generation;
    private static volatile Thread thread;
    private static volatile TargetDataLine line;
    private static volatile String deviceName = "";
    private static volatile String status = "Arrete";
    private static volatile List<AudioDevices.CaptureDevice> devices = List.of();

    private DjCapture() {
    }

    public static void sync(long pos, boolean serverAllowed, String dimId) {
        targetPos = pos;
        targetDim = dimId == null ? "" : dimId;
        hasTarget = true;
        boolean wasAllowed = allowed;
        // Losing permission or the target stops capture at once and keeps enabled, so capture can
        // resume later.
        allowed = serverAllowed && targetPresent();
        if (!allowed) {
            if (running) stopCapture();
            return;
        }
        // Auto-start happens only when allowed goes from false to true, and only for a blank or
        // loopback device, so a microphone is never opened without the user asking.
        if (enabled && !wasAllowed && autoStartAllowed()) start();
    }

    public static void serverState(boolean clientSource, boolean audioOn) {
        // Any state other than client source with audio on revokes permission and drops the target
        // until the next sync.
        if (clientSource && audioOn) return;
        allowed = false;
        hasTarget = false;
        stopCapture();
    }

    public static void toggle() {
        enabled = !enabled;
        if (enabled && allowed) start();
        else stopCapture();
    }

    public static boolean enabled() {
        return enabled;
    }

    public static boolean isCapturing() {
        return running;
    }

    public static String deviceName() {
        return deviceName;
    }

    public static String status() {
        return status;
    }

    /**
     * Moves through the freshly listed devices by delta; if the current name is not in the list,
     * it jumps to the auto-picked device or to one end of the list.
     */
    public static void cycleDevice(int delta) {
        refreshDevices();
        if (devices.isEmpty()) {
            status = "Aucun peripherique audio";
            return;
        }
        int index = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).name().equalsIgnoreCase(deviceName)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            String auto = AudioDevices.autoName(devices);
            if (auto != null) deviceName = auto;
            else deviceName = delta > 0 ? devices.get(0).name() : devices.get(devices.size() - 1).name();
        } else {
            // floorMod wraps both ways. Example: index 0, delta -1, 3 devices gives index 2.
            int next = Math.floorMod(index + delta, devices.size());
            deviceName = devices.get(next).name();
        }
        // Choosing a non-loopback device switches streaming off, so the user must toggle it back
        // on.
        if (!AudioDevices.isLoopback(deviceName)) {
            enabled = false;
            stopCapture();
            status = "Choisi: " + deviceName + " - Stream ON pour envoyer";
            return;
        }
        restart();
    }

    public static void tick() {
        if (!running || !allowed || !hasTarget) {
            OUTBOX.clear();
            return;
        }
        // Once the laptop is gone, stop drops the target and permission, not just capture.
        if (!targetPresent()) {
            stop();
            return;
        }
        int budget = SEND_PER_TICK;
        short[] frame;
        // At most SEND_PER_TICK frames go out per call, oldest first.
        while (budget-- > 0 && (frame = OUTBOX.pollFirst()) != null) {
            ClientNetworking.sendDjAudio(targetPos, frame);
        }
    }

    public static void stop() {
        allowed = false;
        hasTarget = false;
        targetDim = "";
        stopCapture();
    }

    private static void start() {
        synchronized (LOCK) {
            if (running) return;
            // The worker gets its own generation number, which it checks against the shared one to
            // see if it is still current.
            int gen = ++generation;
            running = true;
            status = "Ouverture...";
            Thread worker = new Thread(() -> loop(gen), "draronor-techno-dj");
            worker.setDaemon(true);
            thread = worker;
            worker.start();
        }
    }

    private static void restart() {
        stopCapture();
        if (allowed && enabled) start();
    }

    private static void loop(int gen) {
        TargetDataLine locked = null;
        try {
            refreshDevices();
            if (devices.isEmpty()) {
                if (gen == generation) status = "Aucun peripherique audio";
                return;
            }
            AudioDevices.CaptureDevice selected = AudioDevices.find(devices, deviceName);
            if (selected == null) {
                String auto = AudioDevices.autoName(devices);
                selected = auto == null ? null : AudioDevices.find(devices, auto);
            }
            if (selected == null) {
                if (gen == generation) status = "Choisir CABLE Output (Periph.)";
                return;
            }
            Mixer mixer = AudioSystem.getMixer(selected.info());
            AudioFormat format = AudioDevices.chooseFormat(mixer);
            if (format == null) {
                if (gen == generation) status = "Format audio non supporte";
                return;
            }
            locked = (TargetDataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class, format));
            // Line buffer of about 100 ms, at least 1024 frames
            int bufferBytes = Math.max(1024, (int) Math.round(format.getFrameRate() * 0.1)) * format.getFrameSize();
            locked.open(format, bufferBytes);
            locked.start();
            synchronized (LOCK) {
                // If a stop happened while the line was opening, the worker returns here and
                // finally closes the line it opened.
                if (gen != generation) return;
                line = locked;
                deviceName = selected.name();
                status = "OK";
            }

            // Read in 20 ms chunks
            int readFrames = Math.max(1, (int) Math.round(format.getFrameRate() * 0.02));
            // Example: at 48000 Hz a chunk is 960 frames.
            byte[] bytes = new byte[readFrames * format.getFrameSize()];
            while (running && gen == generation) {
                int filled = 0;
                while (filled < bytes.length && running && gen == generation) {
                    int read = locked.read(bytes, filled, bytes.length - filled);
                    // A read of zero or less, as after stopCapture closes the line, ends the chunk
                    // early.
                    if (read <= 0) break;
                    filled += read;
                }
                // A short chunk ends the capture loop instead of queuing a partial frame.
                if (filled < bytes.length) break;
                // The frame is resampled from the line's rate, and sendDjAudio later drops any
                // frame that is not 960 samples long.
                short[] frame = AudioFrames.resample(AudioFrames.decode(bytes, readFrames, format), format.getSampleRate());
                OUTBOX.addLast(frame);
                while (OUTBOX.size() > MAX_OUTBOX) OUTBOX.pollFirst();
            }
        } catch (Exception error) {
            synchronized (LOCK) {
                if (gen == generation) {
                    status = "Erreur: " + error.getMessage();
                    TechnoMod.LOGGER.error("DJ capture failed on {}", deviceName, error);
                }
            }
        } finally {
            // The finally block always runs, so the worker closes its own line even when it exits
            // early or on an error.
            if (locked != null) {
                try {
                    locked.stop();
                    locked.close();
                } catch (Exception ignored) {
                }
            }
            synchronized (LOCK) {
                // Only the current generation may clear line, reset running or change status, so a
                // stale worker cannot undo a newer start.
                if (gen == generation) {
                    if (line == locked) line = null;
                    if (running && (status.equals("OK") || status.equals("Ouverture..."))) status = "Arrete";
                    running = false;
                }
            }
        }
    }

    private static void stopCapture() {
        TargetDataLine locked;
        Thread worker;
        synchronized (LOCK) {
            // Incrementing generation makes the worker's loop checks fail; closing the line
            // outside the lock unblocks a pending read.
            generation++;
            running = false;
            locked = line;
            line = null;
            worker = thread;
            thread = null;
        }
        OUTBOX.clear();
        if (locked != null) {
            try {
                locked.stop();
                locked.close();
            } catch (Exception ignored) {
            }
        }
        if (worker != null) {
            worker.interrupt();
            try {
                // Waits at most 250 ms; a worker still busy after that ends on its own as a
                // daemon.
                worker.join(250L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        // "Coupe" means the user switched capture off; "Arrete" means stopped while still enabled.
        // An error status is kept.
        if (!enabled) status = "Coupe";
        else if (status.equals("OK") || status.equals("Ouverture...")) status = "Arrete";
    }

    private static boolean targetPresent() {
        Minecraft minecraft = Minecraft.getInstance();
        // Counts as present when there is no level, the dimension differs or the chunk is not
        // loaded; only a loaded block that is not the laptop counts as gone.
        if (minecraft.level == null) return true;
        if (!targetDim.isBlank() && !minecraft.level.dimension().identifier().toString().equals(targetDim)) return true;
        BlockPos pos = BlockPos.of(targetPos);
        if (!minecraft.level.isLoaded(pos)) return true;
        return minecraft.level.getBlockState(pos).getBlock() == ModRegistry.LAPTOP;
    }

    private static boolean autoStartAllowed() {
        return deviceName == null || deviceName.isBlank() || AudioDevices.isLoopback(deviceName);
    }

    private static void refreshDevices() {
        try {
            // Any Throwable from listing, including errors, leaves an empty list.
            devices = AudioDevices.list();
        } catch (Throwable ignored) {
            devices = List.of();
        }
    }
}
