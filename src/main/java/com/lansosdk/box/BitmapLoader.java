/*
 * Decodes an image from a file path or from the app's assets and shrinks it proportionally to fit
 * a maximum width and height. It returns null when the context or uri is missing or every decode
 * fails. A path without a prefix is tried as a file first and then as an asset name. When both
 * limits are zero, the longer side is capped at 2048. A scaled result has its sides rounded down
 * to even and replaces the decoded bitmap, which is recycled, while a bitmap already within the
 * limits is returned as decoded, odd sizes included.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * 用来加载Bitmap的加载类，
 * 此加载类，有以下特性：<br>
 * 1)可以根据您加载的的图片等比例缩放，可以设置最大的宽和高；<br>
 * 2)如果您设置的最大的宽和高都为0，则图片较大的一边最大为2048, 另一边等比例缩放；<br>
 * 3)加载后的Bitmap，将等比例的缩放到你设置的长和高中较大的一边，另一边按比例自动适应。
 * 4)缩放后的bitmap的宽和高都是偶数。
 */
public class BitmapLoader {
	
	/**
	 * 加载位图,并根据传入的 宽和高,等比例缩放位图<br>
	 * 
	 * 注意：此函数,最好在子线程中运行.以防止加载图片卡住UI.<br>
	 * 
	 * @param context  上下文，用来打开Assets文件，不能为null, 为null时返回null.
	 * @param uri 资源路径。<br>
	 * 			1)普通在sd卡的图片建议使用file://。<br>
	 * 			2)若直接使用/mnt/sdcard/icon.png。<br>
	 * 			3)如果是assets目录下的文件，可以直接传入assets文件名【也可以使用assets://前缀】.<br>
	 * 			4)如果assets目录下的文件在子目录中,路径需全程,包含子目录;
	 * @param maxWidth 最大的宽度,等比例缩放后的宽度.如果为0,表示按较大边等比例自适应
	 * 	@param maxHeight 最大的高度,等比例缩放后的高度.如果为0,表示按较大边等比例自适应
	 * @return
	 */
	public static Bitmap load(Context context, String uri, int maxWidth, int maxHeight) {
	    if (context == null || uri == null || uri.isEmpty()) {
	        return null;
	    }
	    String mFILE  = "file://";
	    String mASSET = "assets://";
	    Bitmap bitmap = null;
	    if (uri.startsWith(mFILE)) {
	        uri = uri.substring(mFILE.length());
	        bitmap = BitmapFactory.decodeFile(uri);
	    } else if (uri.startsWith(mASSET)) {
	        uri = uri.substring(mASSET.length());
	        bitmap = loadFromAssets(context, uri);

	    } else {
	    	bitmap = BitmapFactory.decodeFile(uri);  
	        if (bitmap == null) { 
	            // Decoding as a file failed, so the same string is tried as an asset name.
	            bitmap = loadFromAssets(context, uri);
	        }
	    }
	    if (bitmap == null) {
	        return null;
	    }
	    
	    // For a 3000x2000 image the width limit becomes 2048, giving 2048x1365 and then 2048x1364;
	    // a square image is limited by height.
	    if (maxWidth ==0 && maxHeight==0) {
	    	if(bitmap.getWidth()>bitmap.getHeight()){
	    		maxWidth = 2048;
	    	}else{
	    		maxHeight = 2048;
	    	}
	    }
	    
	    // Only downscales, by the limit that scales more; e.g. 1000x555 with maxWidth 500 gives
	    // 500x277, then 500x276, and 400x1000 within 300x500 gives 200x500.
	    if ((bitmap.getWidth() > maxWidth && maxWidth> 0) || (bitmap.getHeight() > maxHeight && maxHeight>0)) {
	        int width, height;  
	        if (bitmap.getWidth() > maxWidth && maxWidth> 0
	        		&& (maxHeight <= 0 || maxWidth * bitmap.getHeight() <= maxHeight * bitmap.getWidth())) {
	            width= maxWidth;
	            height = width * bitmap.getHeight() / bitmap.getWidth();
	        } else {
	            height = maxHeight;
	            width = height * bitmap.getWidth() / bitmap.getHeight();
	        }
	        // 长度和宽度都设置为偶数，否则，一些视频合成时，会出现不支持 奇数宽高的情况;
	        width =width/2<<1;
	        height =height/2<<1;
	        
	        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	        // The decoded original is recycled, so the caller only holds the scaled copy.
	        bitmap.recycle();
	        return scaledBitmap;
	    } else {
	        return bitmap;
	    }
	}

	private static Bitmap loadFromAssets(Context context, String uri) {
		InputStream in =null;
	    try {
	        in=context.getAssets().open(uri);
	        return BitmapFactory.decodeStream(in);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }finally{
	    	 try { 
	             if (in != null)  
	             { 
	                 in.close(); 
	                 in = null; 
	             } 
	         } 
	         catch (Exception e) {  
	         } 
	    }
	    return null;
	}

}
