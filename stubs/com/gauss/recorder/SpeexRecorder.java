// Replacement for the outside Speex recorder library's recorder: records the microphone as
// narrowband Speex into an Ogg file, with the codec of com.tianscar.javasound:javasound-speex.
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.gauss.writer.speex.SpeexWriter;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.IOException;

public class SpeexRecorder implements Runnable {
	static final int SAMPLE_RATE = 8000;
	static final int NARROWBAND = 0;
	static final int QUALITY = 8;

	private final String fileName;
	private final Object lock = new Object();
	private boolean started;
	private volatile boolean recording;
	private volatile SpeexWriter.Listener listener;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	public void setRecording(boolean recording) {
		synchronized (lock) {
			this.recording = recording;
			started |= recording;
			lock.notifyAll();
		}
	}

	public void setListener(SpeexWriter.Listener listener) {
		this.listener = listener;
	}

	/** Waits for setRecording(true), then records until setRecording(false). */
	@Override
	public void run() {
		synchronized (lock) {
			while (!started) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(NARROWBAND, QUALITY, SAMPLE_RATE, 1);
		int frameSize = encoder.getFrameSize();
		short[] frame = new short[frameSize];
		byte[] packet = new byte[frameSize * 2];
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, frameSize * 2 * 10));
		OggSpeexWriter writer = new OggSpeexWriter(NARROWBAND, SAMPLE_RATE, 1, 1, false);
		try {
			writer.open(fileName);
			writer.writeHeader("Encoded with Speex");
			microphone.startRecording();
			while (recording) {
				int read = 0;
				while (read < frameSize && recording) {
					int n = microphone.read(frame, read, frameSize - read);
					if (n < 0) throw new IOException("microphone read error " + n);
					read += n;
				}
				if (read < frameSize) break;
				encoder.processData(frame, 0, frameSize);
				writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
			}
			writer.close();
			if (listener != null) listener.OnFinished();
		} catch (IOException e) {
			Log.e("SpeexRecorder", "recording to " + fileName + " failed", e);
		} finally {
			microphone.stop();
			microphone.release();
		}
	}
}
