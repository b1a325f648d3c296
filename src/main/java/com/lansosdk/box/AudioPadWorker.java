/*
 * Runs one AudioPad mixing session: it starts the layers, pulls chunks from the main layer until
 * that layer ends or running is cleared, and reports the encoder's timestamp as progress after
 * each chunk. It then drains and releases the encoder, releases each layer and dispatches
 * completion.
 */
package com.lansosdk.box;

import java.util.Iterator;

/**
 * 混合器的工作线程.
 */
final class AudioPadWorker implements Runnable
{
	private AudioPad pad;

	AudioPadWorker(AudioPad pad)
	{
		this.pad = pad;
	}

	@Override
	public void run() {
		pad.running = true;
		pad.startLayers();

		while (pad.running) {
			// The main layer alone decides when mixing ends: its first false return breaks the
			// loop.
			if(pad.mainLayer.readNextChunk()){
				if (pad.encodeInput != null) {
					long tm = pad.encodeInput.getTimestamp();       //当前插入到音频编码的时间戳.
					if (pad.threadProgressListener != null) {
						pad.threadProgressListener.onThreadProgress(pad,tm);
					}
					pad.dispatchProgress(tm);
				} 
			}else{
				break;
			}
		}
		//结束后停止编码, 并释放各个图层.
		if(pad.encodeInput!=null){
			AudioEncodeInput input=pad.encodeInput;
			if(input.encoder!=null){
				// Draining comes before stop and release, and the field is then nulled so the
				// encoder cannot be reused.
				input.encoder.drainOutput();
				input.encoder.stop();
				input.encoder.release();
				input.encoder=null;
			}
			pad.encodeInput=null;
		}
		if(pad.nullInput !=null){
			pad.nullInput=null;
		}
		
		Iterator<AudioLayer> it=pad.audioLayers.iterator();
		while(it.hasNext()){
			AudioLayer item=it.next();
			item.release();	
		}
		
		if(pad.mainLayer!=null){
			pad.mainLayer.release();
			pad.mainLayer=null;
		}
		pad.running = false;
	
		pad.mainLayer=null;
		pad.dispatchCompleted();

	}
}
