// Replacement for the outside Speex recorder library's decoder: only the listener that
// SpeexPlayer calls once a file has played to its end.
package com.gauss.speex.encode;

public class SpeexDecoder {
	public interface AudioListener {
		void OnPlayFinshished();
	}
}
