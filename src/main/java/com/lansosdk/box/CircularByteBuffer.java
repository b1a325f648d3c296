/*
 * Holds a fixed 5 MiB ring of bytes that writers fill with whole chunks and readers drain in exact
 * amounts. Each write or read either moves all requested bytes or returns false and changes
 * nothing. readPos, writePos and size are shared state that are always updated together under
 * lock, and the public methods also synchronize on the instance. size is what tells an empty
 * buffer from a full one, because the two positions are equal in both cases.
 */
package com.lansosdk.box;

public final class CircularByteBuffer {

    static final String TAG = LSLog.TAG;
    private int readPos;
    private int writePos;
    private byte[] buffer;
    /**
     * Count of unread bytes, from 0 to MAX_NUM; it is the only field that tells empty from full
     * when readPos equals writePos.
     */
    private int size;

    /*MAX_NUM用于当读线程和写线程不平衡时,设定缓冲区大小*/
    private final static int MAX_NUM = 5 * 1024 * 1024;//5M

    private Object lock;

    public CircularByteBuffer() {
        size = 0;
        readPos = 0;
        writePos = 0;
        buffer = new byte[MAX_NUM];
        lock = new Object();
    }

    /**
     * 当需要Write data的时候，所有空间不够则可
     *
     * @param writeSize
     * @return true说明空间不够
     */
    private boolean isShortOfSpace(int writeSize) {
        boolean bRet;
        synchronized (lock) {
            bRet = (MAX_NUM - size) < writeSize;
        }
        return bRet;
    }


    private boolean isShortOfData(int readSize) {
        boolean bRet;
        synchronized (lock) {
            bRet = size < readSize;
        }
        return bRet;
    }

    /**
     * Writes bytes to the buffer.
     */
    public synchronized boolean write(byte[] bytes) {
        //判断空间是否足够，不够则发出空间不足的警告;
        if (isShortOfSpace(bytes.length)) {
            return false;
        }
        synchronized (lock) {
            // Wrap case: with writePos = MAX_NUM - 100 and a 300-byte chunk, 100 bytes go to the
            // tail, 200 go to index 0, and writePos becomes 200. The right side is evaluated with
            // the old writePos.
            if ((MAX_NUM - writePos) < bytes.length) {
                System.arraycopy(bytes, 0, buffer, writePos, (MAX_NUM - writePos));
                System.arraycopy(bytes, (MAX_NUM - writePos), buffer, 0, bytes.length - (MAX_NUM - writePos));
                writePos = bytes.length - (MAX_NUM - writePos);
            } else {
                System.arraycopy(bytes, 0, buffer, writePos, bytes.length);
                writePos += bytes.length;
            }
            size += bytes.length;
        }
        return true;
    }

    /**
     * Same as write(byte[]) but copies only the first length bytes of data, so length must not
     * exceed data.length.
     */
    public synchronized boolean write(byte[] data, int length) {
        if (isShortOfSpace(length)) {
            return false;
        }
        synchronized (lock) {
            if ((MAX_NUM - writePos) < length) {
                System.arraycopy(data, 0, buffer, writePos, (MAX_NUM - writePos));
                System.arraycopy(data, (MAX_NUM - writePos), buffer, 0, length - (MAX_NUM - writePos));
                writePos = length - (MAX_NUM - writePos);
            } else {
                System.arraycopy(data, 0, buffer, writePos, length);
                writePos += length;
            }
            size += length;
        }
        return true;
    }

    /**
     * Reads bytes from the buffer.
     */

    public synchronized boolean read(byte[] bytes) {
        if (isShortOfData(bytes.length)) {
            return false;
        }
        synchronized (lock) {
            // readPos can equal MAX_NUM after an exact-fit read; then the tail copy is skipped and
            // the whole request is read from index 0.
            if ((readPos + bytes.length) > MAX_NUM) {
                if (readPos != MAX_NUM) {
                    System.arraycopy(buffer, readPos, bytes, 0, (MAX_NUM - readPos));
                }
                System.arraycopy(buffer, 0, bytes, (MAX_NUM - readPos),
                        bytes.length - (MAX_NUM - readPos));
                readPos = bytes.length - (MAX_NUM - readPos);
            } else {
                System.arraycopy(buffer, readPos, bytes, 0, bytes.length);
                readPos += bytes.length;
            }
            size -= bytes.length;
        }
        return true;
    }

    /**
     * Clears this buffer to its defaults.
     */

    public synchronized void clear() {
        // The stored bytes are not zeroed; they just become unreachable because size is 0.
        synchronized (lock) {
            writePos = 0;
            readPos = 0;
            size = 0;
        }
    }


}
