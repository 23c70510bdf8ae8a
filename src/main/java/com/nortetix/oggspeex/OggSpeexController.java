/*
 * Gives Unity static calls to record voice into .spx files and play them back, backed by one
 * lazily created controller instance. Each static entry point goes through getInstance. Its first
 * call captures UnityPlayer.currentActivity and installs a Listener that forwards finish events to
 * a configurable Unity GameObject. The recording and playing flags ignore a repeated start while
 * one is running, and a stop while idle. A recording's duration and file name stay readable after
 * it stops, until the next start replaces them.
 */
package com.nortetix.oggspeex;

import android.app.Activity;
import android.util.Log;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;
import com.gauss.speex.encode.SpeexDecoder;
import com.gauss.writer.speex.SpeexWriter;
import com.unity3d.player.UnityPlayer;

public class OggSpeexController {
	static final String TAG = OggSpeexController.class.getSimpleName();
	
	public static interface Listener {
		void OnRecordFinished(String filename);
		void OnPlayFinished(String filename);
	}
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	static OggSpeexController msInstance = null;
	Listener listener = null;
	Activity activity = null;
	SpeexRecorder recorder = null;
	SpeexPlayer player = null;
	String filename = "";
	String playFilename = "";
	boolean recording = false;
	boolean playing = false;
	// start time in ms while recording, recorded duration in ms afterwards
	double recordedTimeInterval = 0.0;
	boolean recordingFinished = false;
	
	public static OggSpeexController getInstance() {
		if (msInstance == null) {
			msInstance = new OggSpeexController();
			// The activity is captured only once, so a later change to currentActivity is ignored
			// unless setActivity is called.
			msInstance.activity = UnityPlayer.currentActivity;
			msInstance.setListener(new Listener() {
				
				@Override
				public void OnRecordFinished(String filename) {
					Log.d(getClass().getSimpleName(), "OnRecordFinished: " + filename);
					// The target object name is read when the callback fires, so
					// SetRevMsgU3DObjectName also affects an instance that was already created.
					UnityPlayer.UnitySendMessage(msRevMsgU3DObjectName, OnRecordFinishedMethodName, filename);
				}
				
				@Override
				public void OnPlayFinished(String filename) {
					Log.d(getClass().getSimpleName(), "OnPlayFinished: " + filename);
					UnityPlayer.UnitySendMessage(msRevMsgU3DObjectName, OnPlayFinishedMethodName, filename);
				}
			});
		}
		return msInstance;
	}
	
	private static String msRevMsgU3DObjectName = "VoiceController";
	private static final String OnRecordFinishedMethodName = "OnRecordFinished";
	private static final String OnPlayFinishedMethodName = "OnPlayFinished";
	
	
	/**
	 * Always returns true; only later callbacks use the new name.
	 */
	public static boolean SetRevMsgU3DObjectName(String objName) {
		msRevMsgU3DObjectName = objName;
		return true;
	}
	
	public static boolean StartRecord() {
		OggSpeexController.getInstance().startRecording();
		return  true;
	}
	
	public static boolean StopRecord() {
		OggSpeexController.getInstance().stopRecording();
		return  true;
	}
	
	public static boolean StartPlay(String filename) {
		OggSpeexController.getInstance().startPlay(filename);
		return  true;
	}
	
	public static boolean StopPlay() {
		OggSpeexController.getInstance().stopPlay();
		return  true;
	}
	
	public static String NameOfTheRecordedVoice() {
		return OggSpeexController.getInstance().nameOftheRecordedVoice();
	}
	
	public static double RecordedTimeInterval() {
		return OggSpeexController.getInstance().recordedTimeInterval();
	}
	
	public static boolean IsRecordingFinished() {
		return OggSpeexController.getInstance().recordingFinished;
	}
	
	
	public void startRecording() {
		Log.d(TAG, "StartRecord");
		
		if(!recording) {
			// The file goes to the app's external "voice" directory and is named by the current
			// epoch milliseconds, as in ".../voice/<millis>.spx".
			filename = activity.getExternalFilesDir("voice").getPath() + "/" + System.currentTimeMillis() + ".spx";
			Log.d(TAG, filename);
			recorder = new SpeexRecorder(filename);
			new Thread(recorder).start();
			
			recorder.setRecording(true);
			
			recorder.setListener(new SpeexWriter.Listener() {
				
				@Override
				public void OnFinished() {
					// Reports the filename field as it stands when the callback fires; a new
					// recording started before then would replace it.
					if (OggSpeexController.this.listener != null)
						OggSpeexController.this.listener.OnRecordFinished(OggSpeexController.this.filename);
				}
			});
			recording = true;
			recordingFinished = false;
			recordedTimeInterval = System.currentTimeMillis();
		}
	}
	
	public void stopRecording() {
		Log.d(TAG, "StopRecord");
		
		if (recording) {
			recorder.setRecording(false);
			// Turns the stored start time into elapsed milliseconds. For example, a start at 1000
			// and a stop at 3500 give 2500, which recordedTimeInterval() returns as 2.5 seconds.
			recordedTimeInterval = System.currentTimeMillis() - recordedTimeInterval;
			recordingFinished = true;
			recording = false;
		}
	}
	
	/**
	 * Shared by the decoder's finish callback and stopPlay. It clears playing first so a new
	 * startPlay is accepted, then notifies the listener with the last played file.
	 */
	void playFinished() {
		Log.d(TAG, "playFinished");
		
		playing = false;
		if (listener != null)
			listener.OnPlayFinished(playFilename);
	}
	
	public void startPlay(String filename) {
		Log.d(TAG, "startPlay: " + filename);
		
		// While playing, a call with a different file is ignored rather than switching tracks.
		if(!playing) {
			playFilename = filename;
			player = new SpeexPlayer(filename);
			player.setAudioListener(new SpeexDecoder.AudioListener() {
				
				@Override
				public void OnPlayFinshished() {
					playFinished();
				}
			});
			player.startPlay();
			playing = true;
		}
	}
	public void stopPlay() {
		if (playing) {
			Log.d(TAG, "StopPlay");
			player.stopPlay();
			// Notifies directly after stopping instead of waiting for the decoder's callback.
			playFinished();
		}
	}
	
	public String nameOftheRecordedVoice() {
		return filename;
	}
	// recorded duration in seconds
	public double recordedTimeInterval() {
		return recordedTimeInterval * 0.001;
	}
	public boolean isRecordingFinished() {
		return recordingFinished;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public Listener getListener() {
		return listener;
	}
	
	public void setListener(Listener listener) {
	    this.listener = listener;
	}
}
