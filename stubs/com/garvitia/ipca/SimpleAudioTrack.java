/* Stand-in for the camera SDK com.garvitia.ipca (outside code): plays PCM through an AudioTrack. */
package com.garvitia.ipca;

import android.media.AudioManager;
import android.media.AudioTrack;

public class SimpleAudioTrack {
	private final int rate, channels, encoding;
	private AudioTrack track;

	public SimpleAudioTrack(int rate, int channels, int encoding) {
		this.rate = rate;
		this.channels = channels;
		this.encoding = encoding;
	}

	public void init() {
		int size = AudioTrack.getMinBufferSize(rate, channels, encoding);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, encoding, Math.max(size, 640) * 2, AudioTrack.MODE_STREAM);
		track.play();
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		track.write(data, offset, length);
	}
}
