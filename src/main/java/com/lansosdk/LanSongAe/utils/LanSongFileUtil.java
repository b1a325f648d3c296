package com.lansosdk.LanSongAe.utils;

import android.content.Context;

import com.lansosdk.box.LSLog;
import com.lansosdk.box.OutputPaths;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具: 把res/raw里的资源复制成一个临时文件, 以便按路径读取.
 */
public class LanSongFileUtil {

    /**
     * Copies the raw resource resId into a new file under the SDK's temp folder and returns its
     * path, or null if the copy fails. The caller deletes the file when done with it.
     */
    public static String getFilePath(Context context, int resId) {
        String path = OutputPaths.newPath(".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            LSLog.e("copy raw resource error: " + e.toString());
            OutputPaths.deleteFile(path);
            path = null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
        return path;
    }
}
