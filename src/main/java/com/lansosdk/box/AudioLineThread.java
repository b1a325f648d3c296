/*
 * Runs on its own thread, feeding frames from the AudioLine queue to the line's encoder while
 * recording stays true, then flushes whatever is still queued once recording stops.
 */
package com.lansosdk.box;

/**
 * 从AudioLine的队列中取出音频数据, 送入编码器.
 */
final class AudioLineThread extends Thread{
	private AudioLine line;
	AudioLineThread(AudioLine line){
		super();
		this.line=line;
	}
	
	@Override
	public final void run() {
		while (line.recording.get()) {

			if(line.frameQueue.isEmpty()==false && line.encoder!=null){
				TimedFrame frame = (TimedFrame) line.frameQueue.poll();
				line.encoder.queueInput(frame.data);	
			}else{
				try {
					// While the queue is empty or the encoder is null, the loop waits 5 ms per
					// pass instead of spinning; an interrupt is only printed and does not end the
					// loop.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		//停止后, 把队列中剩余的数据送完.
		while( line.frameQueue.isEmpty()==false && line.encoder!=null){
			TimedFrame frame = (TimedFrame) line.frameQueue.poll();
			line.encoder.queueInput(frame.data);	
		}
		
	}
}
