/*
 * Static wrappers with GL-style names that pass their arguments unchanged to numbered native
 * methods and return the native int results as is. The Java side adds no checks or state, so every
 * behaviour lives in the native implementation. Those native methods must be bound in the process
 * before any wrapper runs, or the call throws UnsatisfiedLinkError.
 */
package com.lansosdk.box;

/**
 * 通过native方法调用GL相关的接口.
 */
public class LSGLES {

	/**
	 * Each wrapper in this group forwards a single int to its native counterpart.
	 */
	protected static void useProgram(int id){
		lansoGL1(id);
	}
	protected static void activeTexture(int id){
		lansoGL2(id);
	}
	/**
	 * Both ints are passed in the same order they are received.
	 */
	protected static void attachShader(int id,int len){
		lansoGL3(id,len);
	}
	protected static void linkProgram(int id){
		lansoGL4(id);
	}
	protected static void disableVertexAttribArray(int id){
		lansoGL5(id);
	}
	/**
	 * The first argument goes to the native method's id parameter and the second to len.
	 */
	protected static void bindFramebuffer(int target,int framebuffer){
		lansoGL6(target,framebuffer);
	}
	protected static void bindRenderbuffer(int id1,int id2){
		lansoGL7(id1,id2);
	}
	protected static void bindTexture(int id1,int id2){
		lansoGL8(id1,id2);
	}
	/**
	 * The native int result is returned without interpretation.
	 */
	protected static int checkFramebufferStatus(int id1){
		return lansoGL9(id1);
	}	
	protected static void clear(int id1){
		lansoGL10(id1);
	}
	/**
	 * The four floats are forwarded in argument order.
	 */
	protected static void setClearColor(float f1,float f2,float f3,float f4){
		lansoGL11(f1,f2,f3,f4);
	}

	protected static void compileShader(int id){
		lansoGL12(id);
	}
	
	/**
	 * createProgram and createShader return whatever id the native call reports.
	 */
	protected static int createProgram(){
		return lansoGL13();
	}
	
	protected static int createShader(int id){
		return lansoGL14(id);
	}
	protected static void deleteShader(int id){
		lansoGL15(id);
	}
	protected static void drawArrays(int id1,int id2,int id3){
		lansoGL16(id1,id2,id3);
	}
	protected static void enableVertexAttribArray(int id){
		lansoGL17(id);
	}
	
	/**
	 * Argument order is preserved exactly; callers must pass the target first and the renderbuffer
	 * last.
	 */
	protected static void framebufferRenderbuffer(int target,int attachment,int renderbufferTarget,int renderbuffer){
		lansoGL19(target,attachment,renderbufferTarget,renderbuffer);
	}
	protected static void framebufferTexture2D(int target,int attachment,int textureTarget,int texture,int level){
		lansoGL20(target,attachment,textureTarget,texture,level);
	}
	protected static int getError(){
		return lansoGL21();
	}	
	
	/**
	 * texParameterf takes a float third argument and texParameteri an int; pick the native method
	 * that matches the value type.
	 */
	protected static void texParameterf(int id1,int id2,float id3){
		lansoGL22(id1,id2,id3);
	}	
	protected static void texParameteri(int id1,int id2,int id3){
		lansoGL23(id1,id2,id3);
	}
	/**
	 * JNI resolves these by class and method name, so renaming or moving this class or any method
	 * breaks the native binding.
	 */
	protected static native void lansoGL1(int id);
	protected static native void lansoGL2(int id);
	protected static native void lansoGL3(int id,int len);
	protected static native void lansoGL4(int id);
	protected static native void lansoGL5(int id);
	/**
	 * bindFramebuffer passes the target and the framebuffer here, despite the parameter names.
	 */
	protected static native void lansoGL6(int id,int len);
	protected static native void lansoGL7(int id,int len);
	protected static native void lansoGL8(int id,int id2);
	protected static native int  lansoGL9(int id);	
	protected static native void lansoGL10(int id);	
	protected static native void lansoGL11(float id1,float id2,float id3,float id4);	
	protected static native void lansoGL12(int id);
	protected static native int  lansoGL13();
	protected static native int  lansoGL14(int id);
	protected static native void lansoGL15(int id);
	protected static native void lansoGL16(int id1,int id2,int id3);
	protected static native void lansoGL17(int id);
	protected static native void lansoGL18();
	protected static native void lansoGL19(int id1,int id2,int id3,int id4);
	protected static native void lansoGL20(int id1,int id2,int id3,int id4,int id5);
	protected static native int  lansoGL21();
	protected static native void lansoGL22(int id1,int id2,float id3);
	protected static native void lansoGL23(int id1,int id2,int id3);
	
	protected static native void lansoGL24(int id1,float id2);
	protected static native void lansoGL25(int id1,int id2);
	protected static native void lansoGL26(int id1,int id2,int id3,int id4);

}
