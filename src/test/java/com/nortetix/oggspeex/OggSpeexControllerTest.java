/*
 * Records a synthetic tone through the controller, then checks the Ogg Speex file, its decoded
 * playback and how StopPlay reports. The microphone and speaker are Robolectric shadows: the audio
 * source feeds a 440 Hz sine, and an audio data listener captures or blocks what playback writes.
 */
package com.nortetix.oggspeex;

import static com.nortetix.UnityMessages.await;
import static com.nortetix.UnityMessages.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.nortetix.car.google.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class OggSpeexControllerTest {
	private MainActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without this, the static instance would carry state over from the previous test.
		OggSpeexController.msInstance = null;
		OggSpeexController.SetRevMsgU3DObjectName("Voice");
		// the microphone hears a 440 Hz tone
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample count carries across reads so the wave stays continuous. The formula
			// assumes 8000 samples a second, which gives about 18 samples per cycle.
			long sample;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sample++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
				return size;
			}
		});
	}

	private String record() throws InterruptedException {
		OggSpeexController.StartRecord();
		// 300 ms of recording, which the interval check below expects as a minimum.
		Thread.sleep(300);
		OggSpeexController.StopRecord();
		return await("Voice", "OnRecordFinished");
	}

	@Test
	public void recordingWritesAnOggSpeexFile() throws Exception {
		String file = record();
		assertEquals(OggSpeexController.NameOfTheRecordedVoice(), file);
		assertEquals(activity.getExternalFilesDir("voice"), new File(file).getParentFile());
		// ISO-8859-1 maps each byte to one char. An Ogg page header with one segment takes 28
		// bytes, and the Speex header then begins with Speex followed by three spaces, so the
		// first 36 bytes end with those 8 characters.
		String head = new String(Files.readAllBytes(Paths.get(file)), 0, 36, StandardCharsets.ISO_8859_1);
		assertTrue(head, head.startsWith("OggS") && head.endsWith("Speex   "));
		assertTrue(OggSpeexController.IsRecordingFinished());
		double seconds = OggSpeexController.RecordedTimeInterval();
		assertTrue("" + seconds, seconds >= 0.3 && seconds < 10);
		// Cleared because await returns the first message, which would otherwise be the earlier
		// file.
		ShadowLog.clear();
		// A second recording gets a new name and leaves the first file in place.
		assertNotEquals(file, record());
		assertTrue(new File(file).exists());
	}

	@Test
	public void playingDecodesTheRecordingToSound() throws Exception {
		String file = record();
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				pcm.write(data, 0, data.length);
			}
		});
		OggSpeexController.StartPlay(file);
		assertEquals(file, await("Voice", "OnPlayFinished"));
		byte[] bytes = pcm.toByteArray();
		int loud = 0;
		// Rebuilds little-endian 16-bit samples: the low byte is masked and the high byte is
		// sign-extended.
		for (int i = 0; i + 1 < bytes.length; i += 2) if (Math.abs((short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8))) > 2000) loud++;
		// bytes.length / 8 is a quarter of the samples. A sine of amplitude 8000 exceeds 2000 in
		// magnitude about 84% of the time, which leaves room for codec loss.
		assertTrue("loud samples: " + loud, loud > bytes.length / 8);
	}

	@Test
	public void stopPlayReportsThePlayingFileOnce() throws Exception {
		String file = record();
		final CountDownLatch stopped = new CountDownLatch(1);
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				// Blocks every write until the latch opens, which holds the first playback
				// mid-track.
				try {
					stopped.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		String copy = file + ".copy";
		Files.copy(Paths.get(file), Paths.get(copy));
		OggSpeexController.StartPlay(copy);
		// Started while the copy is still playing; the test expects only the copy to be reported.
		OggSpeexController.StartPlay(file);
		OggSpeexController.StopPlay();
		stopped.countDown();
		// Lets the released player finish and post its message.
		Thread.sleep(300);
		assertEquals(Arrays.asList(copy), sent("Voice", "OnPlayFinished"));
		assertEquals(file, OggSpeexController.NameOfTheRecordedVoice());
	}
}
