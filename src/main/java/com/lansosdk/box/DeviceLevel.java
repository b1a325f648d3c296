/*
 * Grades the device by scanning /proc/cpuinfo for known chip model strings and by comparing the GL
 * renderer name with a few GPU names. Levels are 0 for no match and -1 or -2 for listed models.
 * queryLevel and queryLevelAlt detect the CPU level once, refresh three chip flags on every call,
 * and return the CPU level if it is negative, otherwise the GPU level. isFastPathAllowed reads
 * those flags, so it reflects the listed chips only after one of the query methods has run.
 */
package com.lansosdk.box;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 看设备CPU等级.
 * 就是在一些中低端 CPU上运行优化
 *
 */
public final class DeviceLevel {

    /**
     * 2 marks "not yet detected"; detection only ever stores 0, -1 or -2, so detection runs at
     * most once.
     */
    private static int gpuLevel = 2;

    private static int cpuLevel = 2;

    protected static boolean isHi6210=false;
    protected static boolean isHi6620=false;

    private static boolean is5410=false;

    protected static boolean isFastPathAllowed() {
        // Before any query call the three flags are false, so only the API level below 21 can make
        // this false.
        if(isHi6210 || isHi6620 || is5410 || Build.VERSION.SDK_INT<21){
            return false;
        }else{
            return true;
        }

    }

    public static int queryLevel() {
        if (cpuLevel == 2) {
            cpuLevel = detectCpuLevel();
            Log.i("lansongsdk", "get CPU level:" + cpuLevel);
        }

        // Unlike cpuLevel these flags are not cached: each query call reads /proc/cpuinfo three
        // more times.
        isHi6210=cpuInfoContains("hi6210sft");
        isHi6620=cpuInfoContains("hi6620");
        is5410=cpuInfoContains("5410");

        // A negative CPU level wins and GPU detection is skipped; for example an MSM8916 line
        // returns -2 without reading the renderer.
        if (cpuLevel < 0) {
            return cpuLevel;
        }

        if (gpuLevel == 2) {
            detectGpuLevel();
            Log.i("LanSongSDK", "get GPU level:" + gpuLevel);
        }

        return gpuLevel;
    }

    /***
     * 与 queryLevel 相同, 只是日志标签不同;
     * @return
     */
    public static int queryLevelAlt() {
        if (cpuLevel == 2) {
            cpuLevel = detectCpuLevel();
            Log.i("LanSongSDK", "get CPU level:" + cpuLevel);
        }
        isHi6210=cpuInfoContains("hi6210sft");
        isHi6620=cpuInfoContains("hi6620");
        is5410=cpuInfoContains("5410");

        if (cpuLevel < 0) {
            return cpuLevel;
        }

        if (gpuLevel == 2) {
            detectGpuLevel();
            Log.i("lansongsdk", "get GPU level:" + gpuLevel);
        }

        return gpuLevel;
    }


    /**
     * 获取GPU的级别
     */
    private static void detectGpuLevel() {
        // No renderer string gives level 0, the same as an unlisted GPU; the names are compared
        // ignoring case and must match whole.
        String renderStr = GlRendererQuery.getRenderer();
        if (renderStr == null) {
            gpuLevel = 0;
            return;
        }

        if (renderStr.equalsIgnoreCase("Mali-T860")) {
            gpuLevel = -1;
            return;
        } else if (renderStr.equalsIgnoreCase("Adreno 306")) {
            gpuLevel = -2;
            return;
        }else if(renderStr.equalsIgnoreCase("Mali-T628")){
            gpuLevel = -2;
            return;
        }else if(renderStr.equalsIgnoreCase("Mali-T622")){
            gpuLevel = -2;
            return;
        }
        gpuLevel = 0;
    }

    /**
     * 根据 /proc/cpuinfo 中的芯片型号获取CPU级别;
     * @return
     */
    private static int detectCpuLevel() {
        try {
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fstream, 8192);
            // The first line that matches any model returns. Within one line the order matters:
            // MT6755M is tested before MT6755 because a line with MT6755M also contains MT6755. A
            // read failure yields 0.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.contains("MT6755M")) {
                    return -2;
                }else if(line.contains("MT6755")){
                    return -1;
                }else if(line.contains("MSM8939")){
                    return -1;
                }else if(line.contains("MSM 8939")){
                    return -1;
                }else if(line.contains("MSM8916")){
                    return -2;
                }else if(line.contains("MSM8917")){
                    return -1;
                }else if(line.contains("MT6752")){
                    return -2;
                }else if(line.contains("MT6750")){
                    return -1;
                }else if(line.contains("MT6735")){
                    return -2;
                }else if(line.contains("MT6737")){
                    return -2;
                }else if(line.contains("hi6210")){
                    return -2;
                }else if(line.contains("hi6250")){
                    return -1;
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * This is a substring test per line, so "5410" matches any line containing those digits. An
     * unreadable file counts as no match.
     */
    private static boolean cpuInfoContains(String need) {
        try {
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fstream, 8192);
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                if (line.contains(need)) {
                    return true;
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    
}
