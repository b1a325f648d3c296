package com.lansosdk.box;

/**
 * Decodes the next GIF frame under decoderLock. It does nothing while decoderHandle is 0.
 */
final class GifFrameTask implements Runnable 
{
	private GifLayer layer;
	GifFrameTask(GifLayer layer){
		this.layer=layer;
	}
	@Override
	public final void run() {
		
        if (layer.decoderHandle != 0) 
        {
            synchronized (layer.decoderLock) 
            {
                long originalTimestamp = BoxDecoder.decoderFrame(layer.decoderHandle, -1L, layer.frameBuffer.array());

                // On reaching the end the GIF restarts, and the GIF's length is added to
                // loopOffset, so published timestamps keep rising. For example, with a GIF of
                // 1000 the replayed first frame is published as 1000.
                if (BoxDecoder.decoderIsEnd(layer.decoderHandle)) 
                {
                    originalTimestamp = BoxDecoder.decoderFrame(layer.decoderHandle, 0L, layer.frameBuffer.array());
                    layer.loopOffset += (long) (layer.mediaInfo.vDuration * 1000000);
                }
                
                layer.lastFramePts = originalTimestamp;
                // 应用循环偏移量到时间戳
                originalTimestamp += layer.loopOffset;
                layer.currentPts = originalTimestamp;

                // 解码完成, 可以安排下一次解码
                layer.decoding = false;
            }
            
        }  
	}
}
