package com.lansosdk.box;

import android.opengl.GLES20;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 对LayerShader中GL函数的封装,
 * 以及文件拷贝,数值对齐等工具函数.
 */
public class GlHelper {

	/**
	 * Held only so finalize can drop the reference; no method here reads it.
	 */
	private BoxMediaInfo mediaInfo;
	
	
	
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		mediaInfo=null;
	}
	
	protected static void attachBuffers(int width,int height,int texture,int renderbuffer){
		LayerShader.gio1(width, height, texture, renderbuffer);
	}
	
	protected static void bindFramebuffer(int framebuffer){
		LayerShader.gio2(framebuffer);
	}
	
	protected static void restoreGlState(){
		LayerShader.gio3();
	}
	protected static void resetGlState(){
		LayerShader.gxo1();
	}
	protected static void setViewport(int width,int height){
		LayerShader.gxo2(width, height);
	}
	protected static int  getBeautyWhiteProgram(int type){
		return LayerShader.gxo3(type);
	}
	protected static int  getBeautyProgram(int type){
		return LayerShader.gxo4(type);
	}
	/*起点固定为(0,0),格式固定为RGBA(6408),类型固定为UNSIGNED_BYTE(5121); x,y,format,type参数不使用*/
	protected static void readPixels(int x,int y,int width,int height, int format,int type){
		LayerShader.gxo5(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
	}
	
	protected static int getYuvProgram(){
		return LayerShader.gxo6(0);
	}

	
	 
	
	
	
	
    /**
     * This is used for copying part of an input stream to an output stream.
     *
     * @param inputStream
     *            the file input stream
     * @param inputFileOffset
     *            the offset of the input file
     * @param expectedFileSize
     *            the expected file size for which to extract
     * @param outputStream
     *            the file output stream
     * @return long valued outSize
     */
    protected static long copyStream(FileInputStream inputStream,
            long inputFileOffset, long expectedFileSize, FileOutputStream outputStream) {
        // Returns the number of bytes written. Any IOException returns 0, even if some bytes were
        // already written.
        long outSize = 0;
        int copySize;
        final int bufferSize = 10 * 1024;
        int loopSize;
        byte[] writeBuffer = new byte[bufferSize];
        // Skip to the input file offset of the input file
        try {
            if (inputFileOffset > 0) {
                inputStream.skip(inputFileOffset);
            }
            // Only -1 means "copy to EOF"; any other negative size copies nothing and returns 0.
            if (expectedFileSize >= 0) {
                // Copy upto EOF or be enough expected file size is copied to output stream
                loopSize = (int) (expectedFileSize / bufferSize);
                for (int loop = 0; loop < loopSize; loop++) {
                    copySize = inputStream.read(writeBuffer);
                    if (copySize <= 0) {
                        break;
                    }
                    outputStream.write(writeBuffer, 0, copySize);
                    outSize += copySize;
                }
                // When the remainder is 0, this is a zero-length read and nothing is written.
                copySize = inputStream.read(writeBuffer, 0,
                        (int) (expectedFileSize % bufferSize));
                if (copySize > 0) {
                    outputStream.write(writeBuffer, 0, copySize);
                    outSize += copySize;
                }
            } else if (expectedFileSize == -1) {
                // Copy upto EOF
                copySize = inputStream.read(writeBuffer);
                while (copySize > 0) {
                    outputStream.write(writeBuffer, 0, copySize);
                    outSize += copySize;
                    copySize = inputStream.read(writeBuffer);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return outSize;
    }

    /**
     * This is used for coping the input file to the output file for the
     * specified block size
     *
     * @param inputFilePath
     *            the input file path to copy
     * @param inputFileOffset
     *            the offset of the input file
     * @param expectedFileSize
     *            the expected file size for which to extract
     * @param outputFilePath
     *            the output file path
     * @return long valued outSize
     */
    protected static long copyFile(String inputFilePath,
            long inputFileOffset,
            long expectedFileSize,
            String outputFilePath) {
        long outSize = 0;
        File inputFile = new File(inputFilePath);
        // An offset at or past the end returns 0 before the output file is created.
        if (inputFileOffset >= inputFile.length()) {
            return 0;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(inputFile);
            File outputFile = new File(outputFilePath);
            outputStream = new FileOutputStream(outputFile);

            // The size is clamped to the whole file length, not length minus offset. The copy from
            // an offset still ends at EOF, because copyStream stops on a short read.
            if (expectedFileSize == -1) {
                expectedFileSize = inputFile.length();
            } else if (expectedFileSize > inputFile.length()) {
                expectedFileSize = inputFile.length();
            }

            outSize = GlHelper.copyStream(inputStream, inputFileOffset, expectedFileSize, outputStream);

            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        return outSize;
    }
    
	/**
	 * return align number to 4.
	 * @param value
	 * @return
	 */
	protected static long alignTo4(long value){
		// Rounds up to a multiple of 4: 9 gives 12, and 8 stays 8.
		long m=value/4;
		if(value % 4 !=0){
			m++;
		}
		return m << 2;
	}
	/**
	 * return align number to 16
	 * @param value
	 * @return
	 */
	protected static int alignTo16(int value) {
		// Values below 16 are returned unchanged. Larger values round to the nearest multiple of
		// 16, with halves going up: 23 gives 16, 24 gives 32, and 1080 gives 1088.
		if(value<16){
			return value;
		}else{		
			int m=(value+8) / 16;
			return m << 4;
		}
	}
	
	protected static int alignTo32(int value){
		// Values below 32 become 32. Larger values round to the nearest multiple of 32: 1080 gives
		// 1088, and 720 gives 736.
		if(value<32){
			return 32;
		}else{	
			int m=(value+16) / 32;
			return m << 5;
		}
	}
	

	  /**
     * 根据视频的像素数,以及请求的size,得到缓冲区尺寸.
     * <p>
     * 请求的size小于按像素数算出的尺寸时,返回算出的尺寸.
     */
  protected static int  getBufferSize(int pixSize, int requsetSize){
	  int bufferSize=0;
	  
	  // The result is never below the tier for the pixel count. For 1280*720 (921600 pixels) the
	  // tier is 3145728. A request of 4000000 returns 4000000, and a request of 1000 returns
	  // 3145728.
	  if(pixSize <= (640*360)){
		  bufferSize= 1*1024*1024;	
	  }else if(pixSize <= (640*480)){
		  bufferSize= 2*768*1024;	
	  }else if(pixSize<= (800*480)){
		  bufferSize= 1887436;//约1.8M
	  }else if(pixSize<= (960*544)){
		  bufferSize= 5*512*1024;	
	  }else if(pixSize<= (1280*720)){
		  bufferSize= 3*1024*1024;	
	  }else if(pixSize<= (1920*1080)){
		  bufferSize= 7*512*1024;
	  }else{
		  bufferSize= 3984588;//约3.8M
	  }
	  
	  int buffer=bufferSize;
	  if(requsetSize<bufferSize){
		  buffer=bufferSize;
	  }else{
		  buffer=requsetSize;
	  }
	  return buffer;
  }
  protected static void  sleepMillis(int ms){
      try {
			// An interrupt is printed and swallowed, so the caller returns early without an
			// exception.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
  }
}
