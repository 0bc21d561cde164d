package com.ralsator.mac.network;

/**
 * Plays the phone's call audio (CALL_AUDIO_CHUNK, base64 PCM) on the computer's speakers, the
 * same way {@link MediaAudioClient} plays media audio.
 */
public class CallAudioClient extends MediaAudioClient {

    public CallAudioClient(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Alias of the inherited startPlaying; it adds no call-specific behaviour.
     */
    public void startListening() { startPlaying(); }

    public void stopListening() { stopPlaying(); }
}
