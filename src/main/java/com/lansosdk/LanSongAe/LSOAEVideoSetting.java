package com.lansosdk.LanSongAe;

/**
 * AE模板里视频素材的解码设置, 交给AeFrameDecoder.configure使用.
 */
public class LSOAEVideoSetting {
    /**
     * true: 解码时丢帧, 使视频的帧率和json的帧率一致; false: 保留视频的每一帧.
     */
    public boolean isFrameRateSameAsJson = true;
    /**
     * true: 每一帧缩放到json的宽高; false: 保持视频本身的宽高.
     */
    public boolean isSizeSameAsJson = true;
}
