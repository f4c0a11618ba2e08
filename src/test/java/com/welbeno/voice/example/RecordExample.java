/*
 * Records a PCM file through VoiceRecorder under Robolectric by setting a ShadowAudioRecord source
 * that copies the file's bytes into each read, pads the rest with zeros and sleeps as long as the
 * bytes last at the record's sample rate. It then runs the calls an app would make in order:
 * create, set the listener, start, stop, get the data twice and release, printing the ringer mode
 * before, during and after. The collected bytes are written to the output path.
 */
package com.welbeno.voice.example;

import android.content.Context;
import android.media.AudioManager;
import com.welbeno.voice.IRecordListener;
import com.welbeno.voice.VoiceRecorder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The example: records a PCM file through VoiceRecorder, every call as an app makes it, with
 * Robolectric as the Android host. The microphone is a stand-in: it plays the file at the
 * record's sample rate, then silence.
 * Run: mvn -q test -Dtest=RecordExample -Dpcm=FILE [-Dformat=2] [-Dinterval=MS] [-Dout=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
	/**
	 * Indexed by ringer mode, whose Android values are 0 silent, 1 vibrate and 2 normal.
	 */
	private static final String[] RINGER={"silent", "vibrate", "normal"};

	@Test
	public void record() throws Exception {
		final byte[] pcm=Files.readAllBytes(Paths.get(System.getProperty("pcm")));
		int format=Integer.getInteger("format", 1);
		String out=System.getProperty("out", "target/recorded.pcm");
		// A one-element array lets the read callback advance the position shared across reads.
		final int[] position={0};
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Clamps the copy to what is left of the file, so it is 0 once the file is used up
				// and the whole buffer becomes zeros.
				int n=Math.max(0, Math.min(size, pcm.length-position[0]));
				System.arraycopy(pcm, position[0], data, offset, n);
				Arrays.fill(data, offset+n, offset+size, (byte) 0);
				position[0]+=n;
				try {
					// As long as a microphone takes to sample these bytes
					Thread.sleep(size*1000L/(2*record.getSampleRate()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Always reports the full size, so reads never end the recording with an error.
				return size;
			}
		});

		Context context=RuntimeEnvironment.getApplication();
		AudioManager audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		VoiceRecorder recorder=new VoiceRecorder(context, format);
		System.out.println("created VoiceRecorder with voiceFormat "+format);
		recorder.setRecordListener(new IRecordListener() {
			private long interval;
			@Override
			public void onStartRecord() { System.out.println("start"); }
			@Override
			public void onRecording(byte[] audioData, double energy) { System.out.println("energy "+energy); }
			@Override
			public void onStopRecord() { System.out.println("stop"); }
			@Override
			public void setInterval(long interval) {
				this.interval=interval;
				System.out.println("interval "+interval+" ms");
			}
			@Override
			public long getInterval() { return interval; }
		}, Long.getLong("interval", 100));
		System.out.println("ringer before: "+RINGER[audioManager.getRingerMode()]);

		recorder.startRecord();
		// Playback length of the file at the format's rate, for example 32000 bytes at 16000 Hz is
		// 1000 ms; format 2 is 8 kHz, all others 16 kHz.
		long fileMs=pcm.length*1000L/(2*(format==2 ? 8000 : 16000));
		// Sleeping half the file reads the ringer mid-recording.
		Thread.sleep(fileMs/2);
		System.out.println("ringer while recording: "+RINGER[audioManager.getRingerMode()]);
		// The remaining half plus 500 ms lets the whole file be read before the stop.
		Thread.sleep(fileMs-fileMs/2+500);
		recorder.stopRecord();
		System.out.println("ringer after stop: "+RINGER[audioManager.getRingerMode()]);

		byte[] data=recorder.getRecordData();
		Files.write(Paths.get(out), data);
		System.out.println("wrote "+data.length+" bytes to "+out);
		// Prints null, as the data is handed out only once.
		System.out.println("second getRecordData: "+recorder.getRecordData());
		recorder.releaseRecord();
		System.out.println("released");
	}
}
