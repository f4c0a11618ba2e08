package com.welbeno.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class VoiceRecorder  {
	private Context context=null;
	/**Audio manager */
	private AudioManager audioManager;
	private int bufferSize =0; 
	private AudioRecord audioRecord=null; 
	
	/**Automatic gain control AGC*/
	private  AutomaticGainControl  mAGC =null;
	/**Noise suppression */
	private  NoiseSuppressor mNS =null;
	/**Android a version of 4.1 and above */
	private boolean isVersionAtLeast41=false;
	
	/**Control Recording Thread */
	private AtomicBoolean isRecording=new AtomicBoolean(false);
	/**Recording Data */
	private byte[] recordData=new byte[]{};
	/**Sound recording listener interface */
	private IRecordListener recordListener;
	/**Interval callback sound recording */
	private long interval =500;
	/**Sleep Time */
	private long sleepTime=200;
	/**Mark the data usage */
	private boolean isUseData=false;
	private long lastCallbackTime=0;
	private long readTime=0;
	
	private int ringerMode;
	/**
	 * Initialize the sound recording mode
	 * @param voiceFormat  Sample frequency type: 2 records at 8K, anything else at 16K
	 */
	public  VoiceRecorder(Context context,int voiceFormat) {
		this.context=context;
	 	 switch (voiceFormat){
	 	 case 2:
	 		 /**8K Frequency recording*/
	 		recordInit(AudioSource.MIC,  
				       8000, 
				       AudioFormat.ENCODING_PCM_16BIT, 
				       AudioFormat.CHANNEL_IN_MONO);
	 		 break;
	 	 //16K Recording frequency
	 	 default:
	 		recordInit(AudioSource.MIC, 
				       16000,
				       AudioFormat.ENCODING_PCM_16BIT,
				       AudioFormat.CHANNEL_IN_MONO);
	 	 }
		 
	}
	
	/**
	 * Record initialization
	 * @param audioSource         Sound Source
			  int sampleRateInHz 	  Sampling rate 
			  int audioFormat 		  AudioFormat.ENCODING_PCM_16BIT audio quality
			  int channelConfig 	  AudioFormat.CHANNEL_IN_MONO  
	 */
	private void recordInit(int audioSource, int sampleRateInHz, int audioFormat, int channelConfig){
		isVersionAtLeast41=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN);
	 	audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	 	bufferSize =AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat); 
	   	audioRecord = new AudioRecord( audioSource, sampleRateInHz,channelConfig, audioFormat, bufferSize);
	   	// The ringer mode is read once, here. Both stop paths restore this value, not the mode in
	   	// effect when recording starts.
	   	ringerMode=audioManager.getRingerMode();
	   	// The effects attach to this record's session ID. Each create may return null, so each
	   	// result is checked before enabling.
	   	if (isVersionAtLeast41&&AutomaticGainControl.isAvailable()) {
	   		int asid=audioRecord.getAudioSessionId();
	   		mAGC=AutomaticGainControl.create(asid);
	   		if (mAGC!=null) mAGC.setEnabled(true);
	   		mNS=NoiseSuppressor.create(asid); 
	   		if (mNS!=null)mNS.setEnabled(true);	
	   	}
   }
	
	/**
	 * Set Listener Interval defaults to 500
	 * @param recordListener
	 * @param minTime  Minimum acquisition time in milliseconds (ms) 10-1000
	 */
	public void setRecordListener(IRecordListener recordListener,long minTime) {
		// An out-of-range value keeps the current interval, which is 500 by default or the last
		// accepted value.
		if(minTime>=10&&minTime<=1000) this.interval=minTime;
		// The listener is told the interval actually in use, not necessarily minTime.
		recordListener.setInterval(this.interval);
		this.recordListener=recordListener;
	}
	
	/***
	 * Start recording, through the recording process monitoring to listen for the implementation of IRecordListener interface, callback start recording, during the recording process is called back, stop recording will be called back. The interval of the recording callback is passed to recordListener.setInterval. 
	 */
	public void startRecord(){
		// This callback runs on the caller's thread, before the recording thread exists.
		if (recordListener!=null) recordListener.onStartRecord();
		try { 
			 // A zero last callback time makes the first read trigger a callback at once, since the
			 // current time minus zero exceeds any interval.
			 lastCallbackTime=0;
			 // recordData is not cleared here, so bytes left unfetched from an earlier session
			 // stay at the front.
			 isUseData=false;
		 	 isRecording.set(true);
		 	 Thread recordThread = new Thread(recordRunner);
			 recordThread.start();
		} catch (Exception e) {
			e.printStackTrace(); 
		}	
	}
	
	/***
	 * Stop recording
	 */
	public void stopRecord(){
		// Clearing the flag ends the read loop after its current read. The sleep gives it time to
		// stop before the ringer mode is restored.
		isRecording.set(false);
		if(recordListener!=null)recordListener.onStopRecord();
			try {
				Thread.sleep(sleepTime);
				audioManager.setRingerMode(ringerMode);
			} catch (InterruptedException e) { 
				e.printStackTrace();
			} 
	}
	/***
	 * Recording thread, calling the recordListener.onRecording during the recording process inside the while loop. Call the AudioRecord.Read method to retrieve the audio data in recording.
	 * The callback is made at most once per interval, see setRecordListener.
	 */
	Runnable recordRunner=new Runnable() {
        @Override
        public void run() {
			try {
				 //Silent ringer mode while recording
				 audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				 audioRecord.startRecording();//After the start of recording, isRecording or a read error decides when the loop stops
		         recordAudioData();
			} catch (Exception e) { 
				e.printStackTrace();
				// A failed start or read ends the recording as stopRecord does: the listener is told and
				// the ringer mode restored.
				stopRecord();
			}  
        }

        private void recordAudioData() throws Exception{
			 byte[] audiodata = new byte[bufferSize]; 
			 int readsize=0;
			 double decibelValue=0;
			 while (isRecording.get()){ 
		        	readsize=audioRecord.read(audiodata, 0, bufferSize);
		        	// A negative size is an error code, such as ERROR_INVALID_OPERATION from a record that
		        	// never initialized, and no length of data.
		        	if (readsize<0) throw new IllegalStateException("AudioRecord read error "+readsize);
		        	if (AudioRecord.ERROR_INVALID_OPERATION!=readsize){
			        	//Recording data stored in byte stream
			        	recordData=byteMerger(recordData,subBytes(audiodata, 0, readsize));
		        	}
		        	if (recordListener!=null) { 
		        		// Two bytes per 16-bit sample, so 640 bytes read gives 320 samples.
		        		decibelValue=getVolume(audiodata,readsize/2);
		        		readTime=System.currentTimeMillis();
		        		//callback recording interval interval minimum 10 ms maximum 1000 ms
		        		if(readTime-lastCallbackTime>interval){
		        			recordListener.onRecording(audiodata, decibelValue);
		        			lastCallbackTime=readTime;
		        		}
	        	    }  
        	} 
        	try { 
        		if (audioRecord!=null){
	        		audioRecord.stop();
	        		Thread.sleep(sleepTime);
	        		//tone open immediate effect
	        		audioManager.setRingerMode(ringerMode);
        		}
			} catch (Exception e) { 
				e.printStackTrace();
			} 		
        }
   };
   /**
    * @return If the data has been used return null If unused, returns the acquired sound data, is a type of data that has been recorded data and clear
    */
   public byte[] getRecordData(){
	   // Data is handed out once per session. Later calls return null until startRecord runs
	   // again.
	   if(!isUseData){
		   isUseData=true;
		   byte[] data=recordData;
		   recordData=new byte[]{};
		   return data;   
	   }else return null;
	   
   }
   
   /**
    * Release the resources of the recording process, when the interface is useless, you need to call releaseRecord method
    */
   public void releaseRecord(){
	   // The effects are released under the same condition that created them.
	   if (isVersionAtLeast41&&AutomaticGainControl.isAvailable()) {
	   		if (mAGC!=null){ 
	   			mAGC.release();
	   			mAGC=null;
	   		}
	   		if (mNS!=null){
	   			mNS.release();
	   			mNS=null;	
	   		}
	   	}
	   	if (audioRecord!=null){
		   	audioRecord.release();
		   	audioRecord=null;
	   	}
   }
	
   /**
    * Obtain sound size 
    * @param byteArr Sound Data
    * @param num     Number of 16-bit samples
    * @return Sound volume value
    */
   private static double getVolume(byte[] byteArr,int num){
		short[] buffer = byteArray2ShortArray(byteArr,num);
		long v = 0;
		for (int i = 0; i < buffer.length; i++) {
			// Each square fits in an int, since 32767² is under 2^31, but the sum can exceed it,
			// so it is kept in a long.
			v += buffer[i]*buffer[i];
		}
		// For example, samples that all equal 100 give a mean of 10000, and 10 * log10(10000) =
		// 40. All-zero samples give a mean of 0 and negative infinity.
		double mean = v/(double)num;
		double volume = 10 * Math.log10(mean); 
		return volume;
	}
   /**
    * Convert little-endian 16-bit PCM bytes into samples
    * @param data  Sound Data
    * @param items Number of samples
    * @return Samples
    */
	private static short[] byteArray2ShortArray(byte[] data, int items) {
	    short[] retVal = new short[items];
	    for (int i = 0; i < retVal.length; i++)
	        retVal[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);
	    return retVal; 
	} 
	
	/**
	 * Copy part of a byte array
	 * @param buffer source
	 * @param begin  start index
	 * @param count  number of bytes
	 * @return New Array
	 */
	private byte[] subBytes(byte[] buffer, int begin, int count) {
		byte []bs = new byte[count];
		
		for (int i=begin; i<begin+count; i++)
		bs[i-begin] = buffer[i]; 
		return bs;
	}
	/**
	 * Merge the two byte array
	 * @param byte_1 first array
	 * @param byte_2 second array
	 * @return New Array
	 */
	private byte[] byteMerger(byte[] byte_1, byte[] byte_2){
        // The order is kept, with byte_1 first and byte_2 appended after it.
        byte[] byte_3 = new byte[byte_1.length+byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }
}
