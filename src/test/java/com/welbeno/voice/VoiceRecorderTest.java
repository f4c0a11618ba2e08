/*
 * Checks VoiceRecorder under Robolectric by installing a ShadowAudioRecord source whose reads fill
 * buffers with chosen 16-bit samples, log every byte in served and take 5 ms each. The record
 * helper starts a recorder, waits for the first onRecording through the Listener latch, samples
 * the ringer mode and stops, so each test can then check the AudioRecord settings, the ringer
 * mode, the listener counts and energies, or the collected bytes. Private effect and record fields
 * are read by reflection.
 */
package com.welbeno.voice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AudioEffect;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
	private final Context context=RuntimeEnvironment.getApplication();
	private final AudioManager audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	/**Every byte the microphone handed out, in order */
	private final ByteArrayOutputStream served=new ByteArrayOutputStream();
	/**
	 * Set on the recording thread when a record is built and read by the test thread, hence
	 * volatile; it holds the most recently built record.
	 */
	private volatile AudioRecord lastRecord;
	private Listener listener;
	private int ringerWhileRecording;

	/**
	 * Feeds the microphone: every sample is the given value, little-endian, or with 0 its own
	 * running index. A negative value is each read's error code instead. Each read takes 5 ms, as a
	 * device would.
	 */
	private void microphone(final int sample) {
		// The provider runs once per AudioRecord, so lastRecord always names the record of the
		// latest recorder.
		ShadowAudioRecord.setSourceProvider(record -> {
			lastRecord=record;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					for (int i=0; i<size; i+=2) {
						// With sample 0 the value is the sample's index across all reads: on a
						// second 640-byte read served.size() is 640, so the first sample there is
						// (640+0)/2 = 320.
						int value=sample!=0 ? sample : (served.size()+i)/2;
						// The low byte goes first, which makes each sample little-endian.
						data[offset+i]=(byte) value;
						data[offset+i+1]=(byte) (value>>8);
					}
					// Bytes are logged even when an error code is returned, so served holds
					// everything written into the buffers.
					served.write(data, offset, size);
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// A negative sample returns that code in place of a byte count, so every read
					// fails.
					return sample<0 ? sample : size;
				}
			};
		});
	}

	/** Records for recordMs after the first onRecording, with an interval of 1000 ms */
	private VoiceRecorder record(int voiceFormat, long recordMs) throws Exception {
		VoiceRecorder recorder=new VoiceRecorder(context, voiceFormat);
		listener=new Listener();
		recorder.setRecordListener(listener, 1000);
		recorder.startRecord();
		// Waiting for the first onRecording makes sure recording is under way before the ringer is
		// read, failing if none comes within 5 s.
		assertTrue(listener.recording.await(5, SECONDS));
		ringerWhileRecording=audioManager.getRingerMode();
		Thread.sleep(recordMs);
		recorder.stopRecord();
		return recorder;
	}

	/**
	 * Reads a private field of VoiceRecorder by name through reflection.
	 */
	private static Object field(VoiceRecorder recorder, String name) throws Exception {
		Field field=VoiceRecorder.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(recorder);
	}

	@Test
	public void setUpRecords16BitMonoFromTheMicAt8kHzForFormat2Else16kHz() throws Exception {
		microphone(1000);
		// A recordMs of 0 stops right after the first onRecording, which is enough to build the
		// record and inspect it.
		record(2, 0);
		assertEquals(8000, lastRecord.getSampleRate());
		assertEquals(AudioSource.MIC, lastRecord.getAudioSource());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, lastRecord.getAudioFormat());
		assertEquals(1, lastRecord.getChannelCount());
		// Format 7 shows that every format other than 2 uses 16 kHz.
		record(7, 0);
		assertEquals(16000, lastRecord.getSampleRate());
	}

	@Test
	public void listenerIsToldTheInterval() {
		listener=new Listener();
		new VoiceRecorder(context, 1).setRecordListener(listener, 10);
		assertEquals(10, listener.interval);
	}

	@Test
	public void outOfRangeMinTimeKeepsTheCurrentInterval() {
		VoiceRecorder recorder=new VoiceRecorder(context, 1);
		listener=new Listener();
		recorder.setRecordListener(listener, 9);
		// 9 lies outside the accepted range, so the listener keeps 500; 1001 likewise leaves the
		// 1000 set just before it.
		assertEquals(500, listener.interval);
		recorder.setRecordListener(listener, 1000);
		recorder.setRecordListener(listener, 1001);
		assertEquals(1000, listener.interval);
	}

	@Test
	public void recordingSilencesTheRingerAndReportsTheEnergyOncePerInterval() throws Exception {
		microphone(1000);
		record(1, 100);
		// 100 ms of recording is well under the 1000 ms interval, so exactly one energy is
		// reported.
		assertEquals(1, listener.started);
		assertEquals(AudioManager.RINGER_MODE_SILENT, ringerWhileRecording);
		// 1000 is 0x03e8: read big-endian it would be -6141 and give 75.8
		assertEquals(List.of(60.0), listener.energies);
	}

	@Test
	public void stopCallsBackAndRestoresTheRingerModeOfSetUp() throws Exception {
		microphone(100);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		record(1, 0);
		assertEquals(1, listener.stopped);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
	}

	@Test
	public void aReadErrorEndsTheRecordingAsStopDoes() throws Exception {
		// As a record that never initialized, say without the microphone permission, would read
		microphone(AudioRecord.ERROR_INVALID_OPERATION);
		VoiceRecorder recorder=new VoiceRecorder(context, 1);
		listener=new Listener();
		// First with no listener, then with one
		for (int run=0; run<2; run++) {
			// Set after set-up, so only the restore brings the ringer back to normal
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			recorder.startRecord();
			// Polls for up to 500 × 10 ms = 5 s until the recorder, ended by the read error, has
			// restored the ringer.
			for (int i=0; i<500&&audioManager.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL; i++) Thread.sleep(10);
			assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
			// The first run has no listener, so stopped stays 0; the listener set at the end of
			// that run makes it 1 in the second.
			assertEquals(run, listener.stopped);
			recorder.setRecordListener(listener, 10);
		}
	}

	@Test
	public void recordDataIsEveryByteInOrderAndHandedOutOnce() throws Exception {
		microphone(0);
		VoiceRecorder recorder=record(1, 100);
		assertArrayEquals(served.toByteArray(), recorder.getRecordData());
		// A second call returns null, so the data is handed out only once.
		assertNull(recorder.getRecordData());
	}

	@Test
	public void effectsAttachWhereOfferedAndReleaseDropsThemAndTheRecord() throws Exception {
		for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS}) {
			// Registers AGC and NS descriptors so that both effect types are offered when the
			// recorder builds its effects.
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
					UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "effect", "test"));
		}
		VoiceRecorder recorder=new VoiceRecorder(context, 1);
		AudioRecord record=(AudioRecord) field(recorder, "audioRecord");
		// ShadowAudioEffect.getAudioEffects() stays empty on SDK 35, so the fields are read
		assertTrue(((AudioEffect) field(recorder, "mAGC")).getEnabled());
		assertTrue(((AudioEffect) field(recorder, "mNS")).getEnabled());
		recorder.releaseRecord();
		assertNull(field(recorder, "mAGC"));
		assertNull(field(recorder, "mNS"));
		// Release must also leave the record uninitialized, not just drop the effects.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
	}

	private static class Listener implements IRecordListener {
		final CountDownLatch recording=new CountDownLatch(1);
		/**
		 * Energies are added on the thread that calls the listener and read by the test thread, so
		 * the list and the counters are made safe to share.
		 */
		final List<Double> energies=new CopyOnWriteArrayList<>();
		volatile long interval;
		volatile int started, stopped;

		@Override
		public void onStartRecord() { started++; }

		@Override
		public void onRecording(byte[] audioData, double energy) {
			energies.add(energy);
			recording.countDown();
		}

		@Override
		public void onStopRecord() { stopped++; }

		@Override
		public void setInterval(long interval) { this.interval=interval; }

		@Override
		public long getInterval() { return interval; }
	}
}
