package com.lansosdk.box;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Probes microphone access with a single 100-byte read at 44100 Hz. Setting
 * NO_AUDIO_PERMISSION marks failure, and success leaves the flag untouched.
 */
final class AudioInputProbe implements Runnable {
    @Override
    public final void run() {
        byte[] audioData = null;
        AudioRecord audioRecord = null;

        try {
        	audioData = new byte[100];

        	   int  bufferSizeInBytes=AudioRecord.getMinBufferSize(44100, 2, 2);
               audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, 2,2,bufferSizeInBytes);       
        	
        	// A recorder that failed to initialise is released straight away. Errors from that
        	// release are ignored, so NO_AUDIO_PERMISSION is still set.
        	if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    audioRecord.release();
                } catch (Exception rese) {
                	;
                }

                LanSoEditorBox.setPermissionFlag(LanSoEditorBox.NO_AUDIO_PERMISSION);
            } else {
                int samplesRead;
                audioRecord.startRecording();
                samplesRead = audioRecord.read(audioData, 0, audioData.length);
                // Reading zero bytes, or getting an error code, counts as failure even when
                // recording started.
                if(samplesRead <= 0) {
                	 LanSoEditorBox.setPermissionFlag(LanSoEditorBox.NO_AUDIO_PERMISSION);
                }

                audioRecord.stop();
                audioRecord.release();
            }
        } catch (Exception error) {
        	error.printStackTrace();
            LanSoEditorBox.setPermissionFlag(LanSoEditorBox.NO_AUDIO_PERMISSION);
        }
    }
}
