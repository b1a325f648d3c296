/*
 * Records microphone audio with an AudioRecord stored on the MicLine. While running is set, it
 * reads up to 2048 bytes at a time and converts each read into a buffer twice its size with
 * convertPcm. It passes that buffer through an optional listener, then appends it to a PCM file or
 * queues it with a millisecond timestamp. Pausing suspends reads without stopping the recorder. On
 * exit it releases the recorder and closes any PCM file it opened.
 */
package com.lansosdk.box;

import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

final class MicLineRecordThread extends Thread {
    private MicLine micLine;
    private int counter = 0;

    MicLineRecordThread(MicLine micLine) {
        this.micLine = micLine;
    }

    MicLineRecordThread(MicLine micLine, byte unused) {
        this(micLine);
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int minBufferSize = AudioRecord.getMinBufferSize(44100, 16, 2);
        // The buffer size is raised to at least 6114 bytes, so each 2048-byte read fits in it.
        if (minBufferSize <= 6114) {
            minBufferSize = 6114;
        }

        this.micLine.audioRecord = new AudioRecord(1, 44100, 2, 2, minBufferSize);
        // The state is uninitialized when the microphone is not permitted or is busy. The
        // state does not change after construction, so the recorder is released and the thread
        // ends.
        if (this.micLine.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            this.micLine.audioRecord.release();
            this.micLine.audioRecord = null;
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(minBufferSize);
        this.micLine.audioRecord.startRecording();
        if (this.micLine.pcmOnly) {
            this.micLine.openPcmFile(new File(this.micLine.pcmPath));
        }

        while(true) {
            while(this.micLine.running) {
                // This pause wait also ends when running clears, so stopping while paused reaches
                // the cleanup.
                while(this.micLine.paused && this.micLine.running) {
                    try {
                        Thread.sleep(2L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // read writes straight into the backing array. Position and limit are reset here,
                // and the limit is set to the bytes read afterwards.
                byteBuffer.position(0).limit(0);
                int readLength = this.micLine.audioRecord.read(byteBuffer.array(), 0, 2048);
                // firstSampleTime is incremented once per read, and lastSampleTime records when
                // the read returned.
                ++this.micLine.firstSampleTime;
                this.micLine.lastSampleTime = System.nanoTime();
                // Negative results, which AudioRecord uses for errors, are logged and skipped.
                if (readLength >= 0 && readLength < minBufferSize) {
                    byteBuffer.limit(readLength);
                    long timeMillis = System.currentTimeMillis();
                    // The output is twice the bytes read, e.g. 2048 bytes read gives 4096.
                    // convertPcm fills it.
                    byte[] pcmData = new byte[readLength << 1];
                    this.micLine.convertPcm(byteBuffer.array(), pcmData, readLength);
                    // The listener may return a replaced array, or null to drop the frame.
                    if (this.micLine.dataListener != null) {
                        pcmData = this.micLine.dataListener.onMicData(pcmData);
                    }

                    if (pcmData != null) {
                        if (this.micLine.pcmOnly) {
                            this.micLine.writePcmFile(pcmData);
                        } else {
                            this.micLine.dataQueue.add(new TimedFrame(timeMillis, pcmData));
                        }
                    }
                } else {
                    Log.e(MicLine.logTag, "audioRecorder read data result lenth error");
                }
            }

            // The recorder is released only after the loop ends. Errors from the release are
            // printed and ignored.
            if (this.micLine.audioRecord != null) {
                try {
                    this.micLine.audioRecord.release();
                    this.micLine.audioRecord = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.micLine.pcmOnly) {
                this.micLine.closePcmFile();
            }

            return;
        }
    }
}
