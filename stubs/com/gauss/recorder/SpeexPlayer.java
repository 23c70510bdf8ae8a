// Replacement for the outside Speex recorder library's player: reads an Ogg Speex file with
// org.gagravarr:vorbis-java-core, decodes it with the codec of javasound-speex and plays the
// sound through an AudioTrack, off the main thread.
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.gauss.speex.encode.SpeexDecoder;

import org.gagravarr.speex.SpeexAudioData;
import org.gagravarr.speex.SpeexFile;
import org.gagravarr.speex.SpeexInfo;

import java.io.File;
import java.io.IOException;

public class SpeexPlayer {
	private final String fileName;
	private volatile boolean stopped;
	private SpeexDecoder.AudioListener listener;

	public SpeexPlayer(String fileName) {
		this.fileName = fileName;
	}

	public void setAudioListener(SpeexDecoder.AudioListener listener) {
		this.listener = listener;
	}

	public void startPlay() {
		stopped = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}).start();
	}

	/** Stops playing without telling the listener. */
	public void stopPlay() {
		stopped = true;
	}

	private void play() {
		try {
			SpeexFile file = new SpeexFile(new File(fileName));
			SpeexInfo info = file.getInfo();
			org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();
			decoder.init(info.getMode(), info.getSampleRate(), info.getNumChannels(), false);
			int channels = info.getNumChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int bufferSize = AudioTrack.getMinBufferSize(info.getSampleRate(), channels, AudioFormat.ENCODING_PCM_16BIT);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, info.getSampleRate(), channels,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			track.play();
			SpeexAudioData packet;
			while (!stopped && (packet = file.getNextAudioPacket()) != null) {
				byte[] data = packet.getData();
				decoder.processData(data, 0, data.length);
				byte[] pcm = new byte[decoder.getProcessedDataByteSize()];
				track.write(pcm, 0, decoder.getProcessedData(pcm, 0));
			}
			track.stop();
			track.release();
			file.close();
			if (!stopped && listener != null) listener.OnPlayFinshished();
		} catch (IOException e) {
			Log.e("SpeexPlayer", "playing " + fileName + " failed", e);
		}
	}
}
