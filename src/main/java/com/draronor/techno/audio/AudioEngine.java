/*
 * Owns the live-audio pipeline for one SceneStore and is driven from the server tick. Settings are
 * reread every tick, and a change of source, device or enabled flag calls restart. restart clears
 * every queue, then either waits for network frames or launches a daemon capture thread. Both
 * paths apply gain, run the KickDetector, record the level and push frames into a bounded queue.
 * tick drains that queue to SvcOutput and turns detected kicks, plus BPM-driven synthetic kicks,
 * into show kicks. A generation counter guarded by lineLock lets a superseded capture thread see
 * that it is stale and leave shared status alone.
 */
package com.draronor.techno.audio;

import com.draronor.techno.TechnoMod;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
import com.draronor.techno.show.AudioSettings;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.voice.SvcOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.server.MinecraftServer;

/**
 * Reads live audio, detects kicks and forwards frames to the voice output.
 *
 * Two sources:
 * - SERVER: reads a local capture device in this JVM on a background thread.
 * - CLIENT: frames are received from the DJ client and processed on the server tick.
 *
 * Device listing is guarded by Throwable so a JVM without JavaSound does not break init.
 */
public final class AudioEngine {
    /**
     * At 20 ms per frame, up to 30 outgoing frames (0.6 s) are queued, 3 are sent per tick and 5
     * client frames are handled per tick. The level falls to zero after 1.5 s without a client
     * frame.
     */
    private static final int MAX_FRAMES = 30;
    private static final int SEND_PER_TICK = 3;
    private static final int REMOTE_PER_TICK = 5;
    private static final long REMOTE_TIMEOUT_MS = 1500;

    private final SceneStore store;
    /**
     * Processed 960-sample frames waiting for SvcOutput. They are written by the capture thread or
     * by tick and drained only by tick.
     */
    private final ConcurrentLinkedDeque<short[]> frames = new ConcurrentLinkedDeque<>();
    // Frames arriving from the DJ client, handled on the server tick.
    private final ConcurrentLinkedDeque<short[]> remoteFrames = new ConcurrentLinkedDeque<>();
    /**
     * Kicks found by the detector, trimmed to the newest 60 and turned into show kicks on the next
     * tick.
     */
    private final ConcurrentLinkedDeque<KickDetector.Kick> detected = new ConcurrentLinkedDeque<>();
    private final KickDetector detector = new KickDetector();

    /**
     * refreshDevices rebuilds both collections together. devices keeps list order for cycleDevice,
     * and mixers maps each name to the Mixer.Info the capture thread opens.
     */
    private final Map<String, Mixer.Info> mixers = new ConcurrentHashMap<>();
    private final List<String> devices = new ArrayList<>();
    private final Object lineLock = new Object();

    private volatile boolean running;
    /**
     * Incremented under lineLock by every restart and stopCapture. A capture thread keeps working
     * only while this equals the value it was started with.
     */
    private volatile int generation;
    private volatile TargetDataLine line;
    private volatile Thread thread;
    private volatile String deviceName = "";
    private volatile String status = "Arrete";
    private volatile double level;
    private volatile int bpm;
    private volatile double gain = 1.0;

    /**
     * Settings last applied by restart. A null lastEnabled makes the next syncSettings restart.
     */
    private volatile String lastDevice;
    private volatile Boolean lastEnabled;
    private volatile String lastSource;
    private volatile long lastRemoteAt;

    /**
     * bpmAccumulator collects per-tick bpm toward synthetic kicks and is reset whenever the
     * configured bpm changes. svcSyncTicks counts ticks between voice-output resyncs.
     */
    private double bpmAccumulator;
    private int bpmModeLast = -1;
    private int svcSyncTicks;

    public AudioEngine(SceneStore store) {
        this.store = store;
        // Fills the device list before start, whose log line prints it.
        refreshDevices();
    }

    public void start() {
        syncSettings(store.data());
        if (store.data().audio.enabled) {
            TechnoMod.LOGGER.info("Audio engine starting, source {}, devices: {}", store.data().audio.source, devices);
        }
    }

    public void stop() {
        stopCapture();
        remoteFrames.clear();
    }

    /**
     * Runs once per server tick, and the order of steps matters. Settings are synced first, so a
     * source or device change restarts before any frame is processed. Client frames are consumed
     * before the send loop, so a frame can go out in the same tick. Queued kicks are scheduled
     * after that.
     */
    public void tick(MinecraftServer server) {
        ShowData data = store.data();
        syncSettings(data);

        // Resync the voice output every 10 ticks.
        if (++svcSyncTicks >= 10) {
            svcSyncTicks = 0;
            SvcOutput.sync(server, data);
        }

        if ("CLIENT".equals(data.audio.source)) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < REMOTE_PER_TICK; i++) {
                short[] f = remoteFrames.pollFirst();
                if (f == null) {
                    break;
                }
                // While a local capture thread is running, client frames are discarded rather than
                // processed.
                if (running) {
                    continue;
                }
                AudioFrames.gain(f, gain);
                KickDetector.Kick k = detector.process(f);
                if (k != null) {
                    detected.addLast(k);
                    while (detected.size() > 60) {
                        detected.pollFirst();
                    }
                    bpm = k.bpm();
                }
                level = AudioFrames.rms(f);
                push(f);
                // Only frames that were actually processed count as client activity.
                lastRemoteAt = now;
            }
            // If no client frame has arrived since the last restart, or none for over 1.5 s, the
            // meter reads silent.
            if (lastRemoteAt == 0 || now - lastRemoteAt > REMOTE_TIMEOUT_MS) {
                level = 0;
            }
        }

        for (int i = 0; i < SEND_PER_TICK; i++) {
            short[] f = frames.pollFirst();
            if (f == null) {
                break;
            }
            SvcOutput.sendFrame(f);
        }

        KickDetector.Kick k;
        while ((k = detected.pollFirst()) != null) {
            // Each detected kick is scheduled delayTicks ahead as a non-synthetic show kick.
            TechnoServer.getShow().addKick(server, data.audio.delayTicks(), false);
        }

        // Emit data.bpm synthetic kicks per minute (1200 ticks).
        if (bpmModeLast != data.bpm) {
            bpmModeLast = data.bpm;
            bpmAccumulator = 0;
        }
        // At 120 bpm the accumulator grows by 120 per tick and crosses 1200 every 10 ticks, which
        // is half a second at 20 ticks per second, giving 120 synthetic kicks a minute. A bpm of
        // zero never fires.
        bpmAccumulator += data.bpm;
        while (bpmAccumulator >= 1200) {
            bpmAccumulator -= 1200;
            TechnoServer.getShow().addKick(server, 0, true);
        }
    }

    /** Queues a PCM frame received from the DJ client when the client source is enabled. */
    public void acceptRemoteFrame(short[] pcm) {
        if (pcm == null || pcm.length != AudioFrames.FRAME) {
            return;
        }
        AudioSettings a = store.data().audio;
        if (!"CLIENT".equals(a.source) || !a.enabled) {
            return;
        }
        remoteFrames.addLast(pcm);
        while (remoteFrames.size() > 20) {
            remoteFrames.pollFirst(); // limit lag
        }
    }

    /**
     * When audio is disabled, restart is skipped here. The nulled last fields still make the next
     * tick's syncSettings call restart, which sets the matching status.
     */
    public void onSceneReloaded() {
        lastDevice = null;
        lastEnabled = null;
        lastSource = null;
        stopCapture();
        detector.reset();
        frames.clear();
        remoteFrames.clear();
        detected.clear();
        bpm = 0;
        level = 0;
        lastRemoteAt = 0;
        if (store.data().audio.enabled) {
            restart();
        } else {
            status = "Arrete";
        }
    }

    /**
     * Gain, sensitivity and minimum interval take effect on every call without a restart. Only a
     * change of source, device or enabled flag restarts; for example, switching from SERVER to
     * CLIENT stops the capture thread and clears the queues.
     */
    private void syncSettings(ShowData data) {
        AudioSettings a = data.audio;
        gain = a.gain;
        detector.setSensitivity(a.sensitivity);
        detector.setMinIntervalMs(a.minIntervalMs);
        boolean srcChanged = !Objects.equals(lastSource, a.source);
        boolean deviceChanged = !Objects.equals(lastDevice, a.device);
        boolean enabledChanged = lastEnabled == null || lastEnabled != a.enabled;
        if (srcChanged || deviceChanged || enabledChanged) {
            lastSource = a.source;
            lastDevice = a.device;
            lastEnabled = a.enabled;
            restart();
        }
    }

    /**
     * Records the applied settings first so syncSettings does not restart again for them. It then
     * tears down any capture and resets every queue and meter before choosing a path.
     */
    public void restart() {
        AudioSettings a = store.data().audio;
        lastDevice = a.device;
        lastEnabled = a.enabled;
        lastSource = a.source;
        stopCapture();
        frames.clear();
        remoteFrames.clear();
        detected.clear();
        bpm = 0;
        level = 0;
        lastRemoteAt = 0;

        // Client source: frames come over the network, nothing to capture here.
        if ("CLIENT".equals(a.source)) {
            deviceName = "DJ (client)";
            status = a.enabled ? "Source DJ (client)" : "Source DJ (capture OFF)";
            return;
        }

        refreshDevices();
        if (!a.enabled) {
            deviceName = a.device == null ? "" : a.device;
            status = "Arrete";
            return;
        }
        if (devices.isEmpty()) {
            status = "Aucun peripherique audio";
            return;
        }
        // The configured name is resolved by findDevice, and failing that by the first device
        // matching a loopback tag. A different result is written back to the settings and
        // store.touch() is called.
        String cfg = a.device == null ? "" : a.device.trim();
        String chosen = findDevice(cfg);
        if (chosen == null) {
            chosen = autoDevice();
        }
        if (chosen == null) {
            status = "Aucun loopback VB-Cable; choisir un peripherique";
            return;
        }
        if (!chosen.equals(a.device)) {
            a.device = chosen;
            store.touch();
        }
        deviceName = chosen;
        int myGen;
        Thread t;
        // The generation bump, the running flag and the thread field change together under
        // lineLock so stopCapture always sees them consistently. The thread itself is started
        // outside the lock.
        synchronized (lineLock) {
            myGen = ++generation;
            running = true;
            t = new Thread(() -> captureLoop(myGen), "draronor-techno-audio");
            t.setDaemon(true);
            thread = t;
        }
        t.start();
        // These are reread after the write-back, so the next syncSettings does not treat the
        // chosen name as a new device and restart again.
        lastDevice = store.data().audio.device;
        lastEnabled = store.data().audio.enabled;
    }

    /**
     * Steps through the device list with wraparound, and an unknown current device selects index
     * 0. For example, with three devices, current index 0 and step -1, floorMod(-1, 3) gives 2,
     * the last device.
     */
    public void cycleDevice(int step) {
        if ("CLIENT".equals(store.data().audio.source)) {
            status = "Peripherique: se regle cote client DJ";
            return;
        }
        refreshDevices();
        if (devices.isEmpty()) {
            status = "Aucun peripherique audio";
            return;
        }
        String cur = store.data().audio.device;
        int idx = devices.indexOf(cur);
        int next = idx < 0 ? 0 : Math.floorMod(idx + step, devices.size());
        store.data().audio.device = devices.get(next);
        store.touch();
        lastDevice = null;
        restart();
    }

    /**
     * Runs on the capture thread. It resolves the device by the name set before the thread started
     * and opens a line with a buffer of about 100 ms. It then reads 20 ms chunks and turns each
     * into a 960-sample mono frame. It stops when stopped, superseded or given a short read.
     */
    private void captureLoop(int myGen) {
        TargetDataLine tl = null;
        String wanted = deviceName;
        try {
            synchronized (lineLock) {
                if (generation != myGen) {
                    return;
                }
            }
            Mixer.Info info = mixers.get(wanted);
            if (info == null) {
                setStatusIfCurrent(myGen, "Peripherique introuvable");
                return;
            }
            Mixer mixer = AudioSystem.getMixer(info);
            AudioFormat format = AudioDevices.chooseFormat(mixer);
            if (format == null) {
                setStatusIfCurrent(myGen, "Format audio non supporte");
                return;
            }
            tl = (TargetDataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class, format));
            // At 48 kHz stereo this is max(1024, 4800) = 4800 frames × 4 bytes = 19200 bytes.
            int bufferBytes = Math.max(1024, (int) Math.round(format.getFrameRate() * 0.1)) * format.getFrameSize();
            tl.open(format, bufferBytes);
            tl.start();
            // If stopCapture ran while the line was opening, this thread returns here and finally
            // closes the line it opened, so line never holds a stale line.
            synchronized (lineLock) {
                if (generation != myGen) {
                    return;
                }
                line = tl;
                status = "OK";
            }

            // At 48 kHz stereo a chunk is 960 frames × 4 bytes = 3840 bytes. At 44.1 kHz it is 882
            // frames, which resample stretches to 960.
            int frameCount = Math.max(1, (int) Math.round(format.getFrameRate() * 0.02));
            int frameBytes = frameCount * format.getFrameSize();
            byte[] buf = new byte[frameBytes];
            while (running && generation == myGen) {
                int got = 0;
                // Fills a whole chunk. A non-positive read, such as after stopCapture closes the
                // line, ends reading.
                while (got < frameBytes && running && generation == myGen) {
                    int n = tl.read(buf, got, frameBytes - got);
                    if (n <= 0) {
                        break;
                    }
                    got += n;
                }
                if (got < frameBytes) {
                    break;
                }
                short[] pcm = AudioFrames.decode(buf, frameCount, format);
                pcm = AudioFrames.resample(pcm, format.getSampleRate());
                AudioFrames.gain(pcm, gain);
                push(pcm);
                KickDetector.Kick k = detector.process(pcm);
                if (k != null) {
                    detected.addLast(k);
                    while (detected.size() > 60) {
                        detected.pollFirst();
                    }
                    bpm = k.bpm();
                }
                level = AudioFrames.rms(pcm);
            }
        } catch (Exception ex) {
            synchronized (lineLock) {
                if (generation == myGen) {
                    status = "Erreur: " + ex.getMessage();
                    TechnoMod.LOGGER.error("Audio capture failed on {}", wanted, ex);
                }
            }
        } finally {
            if (tl != null) {
                try {
                    tl.stop();
                    tl.close();
                } catch (Exception ignored) {
                }
            }
            // Only the current generation clears line and running, so a superseded thread cannot
            // disturb its successor's state.
            synchronized (lineLock) {
                if (generation == myGen) {
                    if (line == tl) {
                        line = null;
                    }
                    if (running && (status.equals("OK") || status.equals("Ouverture..."))) {
                        status = "Arrete";
                    }
                    running = false;
                }
            }
        }
    }

    private void setStatusIfCurrent(int myGen, String s) {
        synchronized (lineLock) {
            if (generation == myGen) {
                status = s;
            }
        }
    }

    /**
     * Bumping generation first makes the old thread's loop and lock checks fail, and closing the
     * line unblocks a pending read. The join waits at most 250 ms, so the old thread may still be
     * finishing, but it can no longer change status or line.
     */
    private void stopCapture() {
        TargetDataLine tl;
        Thread th;
        synchronized (lineLock) {
            generation++;
            running = false;
            tl = line;
            line = null;
            th = thread;
            thread = null;
        }
        if (tl != null) {
            try {
                tl.stop();
                tl.close();
            } catch (Exception ignored) {
            }
        }
        if (th != null) {
            th.interrupt();
            try {
                th.join(250);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void push(short[] f) {
        // Keeps only the newest 30 frames, dropping the oldest.
        frames.addLast(f);
        while (frames.size() > MAX_FRAMES) {
            frames.pollFirst();
        }
    }

    private void refreshDevices() {
        // Both collections are cleared before listing, so a failure leaves them empty. Names are
        // unique because AudioDevices.list drops duplicates.
        mixers.clear();
        devices.clear();
        try {
            for (AudioDevices.CaptureDevice cd : AudioDevices.list()) {
                mixers.put(cd.name(), cd.info());
                devices.add(cd.name());
            }
        } catch (Throwable ex) {
            status = "Audio indisponible (JVM sans java.desktop ?)";
            TechnoMod.LOGGER.warn("Audio system unavailable", ex);
        }
    }

    /**
     * Same matching rule as AudioDevices.find, applied to the cached names.
     */
    private String findDevice(String wanted) {
        if (wanted == null || wanted.isBlank()) {
            return null;
        }
        for (String d : devices) {
            if (d.equalsIgnoreCase(wanted)) {
                return d;
            }
        }
        String w = wanted.toLowerCase(Locale.ROOT);
        for (String d : devices) {
            String n = d.toLowerCase(Locale.ROOT);
            if (n.contains(w) || w.contains(n)) {
                return d;
            }
        }
        return null;
    }

    private String autoDevice() {
        for (String tag : new String[] {"cable output", "loopback", "what u hear"}) {
            for (String d : devices) {
                if (d.toLowerCase(Locale.ROOT).contains(tag)) {
                    return d;
                }
            }
        }
        return null;
    }

    public String currentDevice() {
        return deviceName;
    }

    public String status() {
        return status;
    }

    public double level() {
        // Clamped to the range 0 to 1 for display.
        return Math.max(0, Math.min(1, level));
    }

    public int bpm() {
        return bpm;
    }
}
