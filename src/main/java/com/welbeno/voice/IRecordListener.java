package com.welbeno.voice;

/**
 * The recorder calls setInterval once, when the listener is registered, passing the interval it
 * keeps between onRecording callbacks.
 */
public interface IRecordListener {
	/***
	 * Start recording callback, called
	 */
	public void onStartRecord();
	/***
	 * The recording process is called back and needs to be called back in the while loop. Call the AudioRecord.Read method to retrieve the audio data in recording.           
	 * @param audioData Buffer audio data
	 * @param energy    Energy value of the current sound       
	 */
	public void onRecording(byte[] audioData, double energy);
	/***
	 * Stop recording            
	 */
	public void onStopRecord();
	/**
	 * Callback interval in milliseconds
	 */
	public void setInterval(long interval);
	public long getInterval();
}
