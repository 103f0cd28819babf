/*
 * Draws one colored segment between two points, using fixed-size direct buffers that are reused on
 * every call. SetColor stores an RGBA color that draw applies to both endpoints until it is
 * changed, so callers set the color before each draw that needs a different one.
 */
package com.sp.ispeecher.OpenGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.ixnora.ttsnote.function.PointTD;

import javax.microedition.khronos.opengles.GL10;

public class GLLine {	
	
	private FloatBuffer	mVertexBuffer;
	private ByteBuffer mIndexBuffer;
	private FloatBuffer mColorBuffer;
	
	private float mR = 0;
	private float mG = 0;
	private float mB = 0;
	private float mA = 0;

	public GLLine()
	{
	        // Holds room for two xyz vertices, two RGBA colors and two byte indices.
	        ByteBuffer vbb = ByteBuffer.allocateDirect(6 * 4);
	        vbb.order(ByteOrder.nativeOrder());
	        mVertexBuffer = vbb.asFloatBuffer();
	        
	        ByteBuffer cbb = ByteBuffer.allocateDirect(8 * 4);
	        cbb.order(ByteOrder.nativeOrder());
	        mColorBuffer = cbb.asFloatBuffer();
	        mIndexBuffer = ByteBuffer.allocateDirect(2);
	        mVertexBuffer.position(0);
	        mColorBuffer.position(0);
	        mIndexBuffer.position(0);
	}
	
	public void draw(GL10 gl,PointTD p1, PointTD p2)
	{
		float[] verts = new float[6];
		verts[0] = p1.x;
		verts[1] = p1.y;
		verts[2] = p1.z;
		
		verts[3] = p2.x;
		verts[4] = p2.y;
		verts[5] = p2.z;
		
		float[] colors = new float[8];
		colors[0] = mR;
		colors[1] = mG;
		colors[2] = mB;
		colors[3] = mA;
		
		colors[4] = mR;
		colors[5] = mG;
		colors[6] = mB;
		colors[7] = mA;
		
		byte[] indices = new byte[2];
		indices[0] = 0;
		indices[1] = 1;
		
        // Each call refills the buffers from position 0, because every earlier call ends by
        // rewinding them.
        mVertexBuffer.put(verts);
        mColorBuffer.put(colors);
        mIndexBuffer.put(indices);
        mVertexBuffer.position(0);
        mColorBuffer.position(0);
        mIndexBuffer.position(0);
        
		gl.glVertexPointer(3,GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
		// The index buffer's capacity is 2, so exactly one segment is drawn, from indices 0 and 1.
		gl.glDrawElements(GL10.GL_LINES, mIndexBuffer.capacity(), GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
        
	}
	
	
	public void SetColor(float r,float g,float b,float a){
		mR = r;
		mG = g;
		mB = b;
		mA = a;
	}
}
