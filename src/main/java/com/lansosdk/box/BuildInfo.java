package com.lansosdk.box;

/**
 * 构建信息
 */
public final class BuildInfo {

    /**
     * 日期
     */
    static String buildDate = "20190321";
}
