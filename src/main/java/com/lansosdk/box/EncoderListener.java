/*
 * An empty interface with no methods; MediaEncodeMuxer holds a field of this type, set to null.
 */
package com.lansosdk.box;

public  interface EncoderListener {
	
}
