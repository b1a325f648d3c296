package com.lansosdk.box;

/**
 * 
 * 作用:用于得到某个结果.
 *
 */
public interface ValueSupplier {
    /**
     * Gets a result.
     */
    Object get();
}
