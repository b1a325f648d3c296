/*
 * Builds an MP4 box tree in memory and serializes it to big-endian bytes. Each atom holds either
 * raw data or child atoms, not both, because setData and addChild refuse the other kind. size is
 * cached and recomputed only when this atom's own data or child list changes: an 8-byte header,
 * plus 4 bytes for a versioned atom, plus the data length or the sum of the children's sizes. A
 * child must therefore be complete before it is added, since its size is read at that moment.
 * toBytes writes into an array of exactly the cached size.
 */
package com.lansosdk.box;

/**
 * This class provides an interface to manipulate with the information from the
 * MP4-file (ISO/IEC 14496-12) atoms.
 *
 */
final class Mp4Atom {
    //每个atom的长度
    private int size;
    //每个atom的类型
    private int type;
    //数据保存在这里面
    private byte[] data;
    //子atom
    private Mp4Atom[] children;
    
    //版本号
    private byte version = -1;
    //flags
    private int flags = 0;

    /**
     * Creates the new atom which can contain children atoms.
     */
    public Mp4Atom(String type) {
        // The 8 bytes are a 4-byte size plus a 4-byte type; a version of -1 marks an atom with no
        // version and flags.
        this.size = 8;
        this.type = fourccToInt(type);
        this.data = null;
        this.children = null;
        this.version = -1;
        this.flags = 0;
    }

    /**
     * Creates the new atom with version and flags; the version parameter is not used, the version is always 0.
     */
    public Mp4Atom(String type, byte version, int flags) {
        // The 12 bytes add 1 version byte and 3 flag bytes to the 8-byte header.
        this.size = 12;
        this.type = fourccToInt(type);
        this.data = null;
        this.children = null;
        this.version = 0;
        this.flags = flags;
    }

    
    private void updateSize() {
        int newSize = 8;
        
        if (this.version >= 0) {
            newSize += 4;
        }

        if (this.data != null) {
            newSize += this.data.length;
        } else if (this.children != null) {
        	
            for (Mp4Atom child : this.children) {
                // This uses each child's cached size, as it stood when the child was added.
                newSize += child.size;
            }
        }

        this.size = newSize;
    }

    public final int getSize() {
        return this.size;
    }
 
    private static int fourccToInt(String s) {
        int m=0;
        
            // Packs the first four characters big-endian, so "moov" becomes 0x6D6F6F76; the string
            // needs at least four characters.
            m |= (byte) s.charAt(0) << 24;
            m |= (byte) s.charAt(1) << 16;
            m |= (byte) s.charAt(2) << 8;
            m |= (byte) s.charAt(3);
        return (m);
    }

    public final boolean setData(byte[] data) {
        if ((this.children != null) || (data == null)) {
            return false;
        }

        this.data = data;
        updateSize();
        return true;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final boolean addChild(Mp4Atom child) {
        if ((this.data != null) || (child == null)) {
            return false;
        }

        // The array grows by one on each call, and the order of addition is the order of
        // serialization.
        int length = 1;
        if (this.children != null) {
            length += this.children.length;
        }

        Mp4Atom[] newlist = new Mp4Atom[length];
        if (this.children != null) {
            System.arraycopy(this.children, 0, newlist, 0, this.children.length);
        }

        newlist[length - 1] = child;
        this.children = newlist;
        updateSize();
        return true;
    }

    /**
     * A dotted path such as "moov.trak" descends one level per segment, takes the first matching
     * child at each level, and returns null if any level is missing.
     */
    public final Mp4Atom findChild(String type) {
        Mp4Atom parent = this;

        search:
        do {
            if (parent.children == null) {
                return null;
            }

            // A split limit of 2 keeps the rest of the path intact for the next level.
            String[] path = type.split("\\.", 2);

            for (Mp4Atom child : parent.children) {
                // Rebuilds the four-character type from its int so it can be compared as a string.
                String thisType = "" + (char) (byte) (child.type >>> 24)
                        + (char) (byte) (child.type >> 16) + (char) (byte) (child.type >> 8)
                        + (char) (byte) child.type;

                if (thisType.equals(path[0])) {
                    if (path.length == 1) {
                        return child;
                    }

                    type = path[1];
                    parent = child;
                    continue search;
                }
            }
            return null;
        } 
        while (true);
    }

    public final byte[] toBytes() {
        byte[] data = new byte[this.size];
        byte[] tmpData;
        int offset = 0;

        data[offset++] = (byte) (this.size >>> 24);
        data[offset++] = (byte) (this.size >> 16);
        data[offset++] = (byte) (this.size >> 8);
        data[offset++] = (byte) this.size;
        data[offset++] = (byte) (this.type >>> 24);
        data[offset++] = (byte) (this.type >> 16);
        data[offset++] = (byte) (this.type >> 8);
        data[offset++] = (byte) this.type;
        
        if (this.version >= 0) {
        	// One version byte, then the flags as 24 bits.
        	data[offset++] = this.version;
            data[offset++] = (byte) (flags >> 16);
            data[offset++] = (byte) (flags >> 8);
            data[offset++] = (byte) flags;
        }

        if (this.data != null) {
        	
            System.arraycopy(this.data, 0, data, offset, this.data.length);
            
        } else if (this.children != null) {
            // Children are written depth-first in order, and their lengths fill the array exactly
            // because size was summed from them.
            for (Mp4Atom child : this.children) {
                tmpData = child.toBytes();
                System.arraycopy(tmpData, 0, data, offset, tmpData.length);
                offset += tmpData.length;
            }
        }

        return data;
    }

    @Override
    public final String toString() {
        String result = "";
        byte[] data = this.toBytes();

        // Hex dump with 8 bytes per line, a comma after every byte but the last, and a space after
        // each comma except at the end of a line.
        for (int i = 0; i < data.length; i++) {
            if ((i % 8 == 0) && (i > 0)) {
                result += '\n';
            }

            result += String.format("0x%02X", data[i]);

            if (i < data.length - 1) {
                result += ',';

                if ((i % 8 < 7)) {
                    result += ' ';
                }
            }
        }

        return result + '\n';
    }
}
