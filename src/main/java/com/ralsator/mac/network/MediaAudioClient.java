/*
 * Moves PCM audio between phone and desktop in both directions. Playback opens a speaker line in
 * 44.1 kHz 16-bit stereo and writes each Base64 chunk passed to onChunkReceived straight into it.
 * Capture picks an input line, preferring a loopback or virtual mixer found by name. It resamples
 * to 44.1 kHz and widens mono to stereo if needed. A daemon thread then sends each read as a
 * MEDIA_AUDIO_CHUNK message, with the bytes Base64-encoded under "data". Start and stop methods
 * are synchronized and guarded by the playing and capturing flags, so repeated calls are ignored.
 */
package com.ralsator.mac.network;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.json.JSONObject;

/**
 * Handles remote desktop audio playback and capture loopback streaming.
 * Playback: phone audio chunks -> desktop speakers.
 * Capture: desktop system audio loopback -> share back to phone.
 */
public class MediaAudioClient {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHUNK_MS = 20; // 20ms chunks
    /**
     * 44100 samples × 4 bytes per stereo frame × 20 ms / 1000 = 3528 bytes per chunk.
     */
    private static final int CHUNK_BYTES = (SAMPLE_RATE * 4 * CHUNK_MS) / 1000; // 16-bit stereo

    // 16-bit stereo 44100Hz PCM, signed little-endian
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);

    private final ConnectionManager connectionManager;

    // Playback components (receiving PCM chunks from phone)
    private SourceDataLine playbackLine;

    // Capture components (streaming desktop internal audio back to phone)
    private TargetDataLine captureLine;
    private AudioFormat activeCaptureFormat;

    /**
     * Read without the object lock by onChunkReceived and the capture thread; the stop methods
     * clear them with getAndSet, so only the first stop call tears down.
     */
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    private Thread captureThread;

    public MediaAudioClient(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public synchronized void startPlaying() {
        if (playing.get()) return;
        try {
            // Open the default speaker line
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
            // Uses the line from its info when supported, else the convenience lookup; a failure
            // either way lands in the catch and leaves playback off.
            if (AudioSystem.isLineSupported(info)) {
                playbackLine = (SourceDataLine) AudioSystem.getLine(info);
            } else {
                playbackLine = AudioSystem.getSourceDataLine(FORMAT);
            }

            // The buffer is at least eight chunks, 8 × 3528 = 28224 bytes, or the line's own size
            // if that is larger.
            playbackLine.open(FORMAT, Math.max(playbackLine.getBufferSize(), CHUNK_BYTES * 8));
            playbackLine.start();
            // Set only after the line is open and started, so onChunkReceived never writes to a
            // half-opened line.
            playing.set(true);
            System.out.println("[MediaAudioClient] Desktop speaker playback started successfully.");
        } catch (Exception e) {
            System.err.println("[MediaAudioClient] No playback line available: " + e.getMessage());
        }
    }

    public synchronized void stopPlaying() {
        if (!playing.getAndSet(false)) return;
        if (playbackLine != null) {
            try {
                playbackLine.stop();
                playbackLine.close();
            } catch (Exception ignored) {}
            playbackLine = null;
        }
        System.out.println("[MediaAudioClient] Desktop speaker playback stopped.");
    }

    public void onChunkReceived(String base64Data) {
        // Not synchronized: a chunk arriving while playback is stopped is dropped, and null or
        // blank data is ignored.
        if (!playing.get() || playbackLine == null || base64Data == null || base64Data.isBlank()) return;
        try {
            byte[] pcm = Base64.getDecoder().decode(base64Data);
            // SourceDataLine.write blocks until the buffer has room, which paces the caller to
            // playback speed.
            playbackLine.write(pcm, 0, pcm.length);
        } catch (Exception e) {
            // Swallow decoding or playback interruptions
        }
    }

    public synchronized void startCapturing() {
        if (capturing.get()) return;
        try {
            // 1. Locate a virtual audio device mixer
            Mixer.Info[] mixers = AudioSystem.getMixerInfo();
            Mixer selectedMixer = null;
            for (Mixer.Info info : mixers) {
                // Names are lower-cased and matched on keywords; the first matching mixer that
                // offers any input line wins.
                String name = info.getName().toLowerCase();
                if (name.contains("blackhole") ||
                    name.contains("soundflower") ||
                    name.contains("loopback") ||
                    name.contains("virtual")) {
                    Mixer m = AudioSystem.getMixer(info);
                    if (m.getTargetLineInfo().length > 0) {
                        selectedMixer = m;
                        break;
                    }
                }
            }

            // 2. Try to open preferred 44100Hz 16-bit Stereo format or compatible subformats
            if (selectedMixer != null) {
                try {
                    // If the chosen mixer cannot give a line in FORMAT, captureLine is reset and
                    // the search moves on to the system default lines.
                    captureLine = (TargetDataLine) selectedMixer.getLine(new DataLine.Info(TargetDataLine.class, FORMAT));
                    activeCaptureFormat = FORMAT;
                } catch (Exception e) {
                    captureLine = null;
                }
            }

            if (captureLine == null) {
                // Try fallback compatible formats if the preferred format is not supported (e.g., 48000Hz stereo or 44100Hz mono)
                AudioFormat[] candidateFormats = {
                    FORMAT,
                    new AudioFormat(48000.0f, 16, 2, true, false),
                    new AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                    new AudioFormat(48000.0f, 16, 1, true, false)
                };
                // Tried in order, stereo before mono; the first supported format whose line can be
                // obtained sets activeCaptureFormat.
                for (AudioFormat f : candidateFormats) {
                    DataLine.Info lineInfo = new DataLine.Info(TargetDataLine.class, f);
                    if (AudioSystem.isLineSupported(lineInfo)) {
                        try {
                            captureLine = (TargetDataLine) AudioSystem.getLine(lineInfo);
                            activeCaptureFormat = f;
                            break;
                        } catch (Exception ignored) {}
                    }
                }
            }

            if (captureLine == null) {
                // Ultimate fallback to default line
                captureLine = AudioSystem.getTargetDataLine(FORMAT);
                activeCaptureFormat = FORMAT;
            }

            AudioFormat lineFormat = activeCaptureFormat != null ? activeCaptureFormat : FORMAT;
            captureLine.open(lineFormat, Math.max(captureLine.getBufferSize(), CHUNK_BYTES * 8));
            captureLine.start();
            // Set before the thread starts so its loop condition holds on entry.
            capturing.set(true);

            // Determine if format is mono or stereo
            boolean isMono = (lineFormat.getChannels() == 1);
            // Mono reads half a stereo chunk, which becomes a full chunk after channel duplication
            int readChunkSize = isMono ? CHUNK_BYTES / 2 : CHUNK_BYTES;

            // The phone plays 44.1 kHz, so a line of another rate is resampled to it.
            TargetDataLine line = captureLine;
            AudioInputStream source = new AudioInputStream(line);
            // A 48000 Hz line is wrapped in a stream converting to 44100 Hz with the same channel
            // count; a 44100 Hz line is read directly.
            AudioInputStream pcm = lineFormat.getSampleRate() == SAMPLE_RATE ? source
                : AudioSystem.getAudioInputStream(new AudioFormat(SAMPLE_RATE, 16, lineFormat.getChannels(), true, false), source);

            // The thread captures line, pcm, readChunkSize and isMono as locals, so a later start
            // replacing the fields does not change what this thread reads.
            captureThread = new Thread(() -> {
                byte[] readBuf = new byte[readChunkSize];
                // Each thread reads only its own line, and ends once stopCapturing closes it.
                while (capturing.get() && line.isOpen()) {
                    int read;
                    try {
                        // A read returning 0 or -1 sends nothing, and the loop tries again while
                        // the line is open.
                        read = pcm.read(readBuf, 0, readBuf.length);
                    } catch (IOException e) {
                        break;
                    }
                    if (read > 0) {
                        byte[] outBuf;
                        if (isMono) {
                            // Convert 16-bit mono to 16-bit stereo
                            outBuf = new byte[read * 2];
                            int j = 0;
                            // Each little-endian 16-bit sample is written twice, left then right,
                            // so a 1764-byte mono read becomes a 3528-byte stereo chunk.
                            for (int i = 0; i < read - 1; i += 2) {
                                byte low = readBuf[i];
                                byte high = readBuf[i + 1];
                                // Left channel
                                outBuf[j++] = low;
                                outBuf[j++] = high;
                                // Right channel (duplicate mono signal)
                                outBuf[j++] = low;
                                outBuf[j++] = high;
                            }
                        } else {
                            // A full buffer is sent as is, because it is encoded before the next
                            // read overwrites it; a short read is trimmed to its length.
                            outBuf = read == readBuf.length ? readBuf : Arrays.copyOf(readBuf, read);
                        }

                        String b64 = Base64.getEncoder().encodeToString(outBuf);
                        JSONObject payload = new JSONObject();
                        payload.put("data", b64);
                        connectionManager.send(new Message("MEDIA_AUDIO_CHUNK", payload));
                    }
                }
            }, "media-audio-capture-thread");
            // Daemon, so a running capture thread does not keep the JVM alive.
            captureThread.setDaemon(true);
            captureThread.start();

            System.out.println("[MediaAudioClient] Desktop audio capture started successfully.");
        } catch (Exception e) {
            System.err.println("[MediaAudioClient] No capture line available: " + e.getMessage());
        }
    }

    public synchronized void stopCapturing() {
        if (!capturing.getAndSet(false)) return;
        if (captureThread != null) {
            // Closing the line below makes the loop's isOpen check fail; with capturing already
            // false, the thread exits after its current read.
            captureThread.interrupt();
            captureThread = null;
        }
        if (captureLine != null) {
            try {
                captureLine.stop();
                captureLine.close();
            } catch (Exception ignored) {}
            captureLine = null;
        }
        System.out.println("[MediaAudioClient] Desktop audio capture stopped.");
    }
}
