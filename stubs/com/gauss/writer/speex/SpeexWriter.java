// Replacement for the outside Speex recorder library's writer: only the listener that
// SpeexRecorder calls once the recording is written.
package com.gauss.writer.speex;

public class SpeexWriter {
	public interface Listener {
		void OnFinished();
	}
}
