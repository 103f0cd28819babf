/*
 * Draws one white segment between two 3D points through GL client arrays. Every call reuses three
 * small direct buffers, and Function uses one instance for both the axes and the guide lines.
 */
package com.ixnora.ttsnote.function;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLLine
{
	private final FloatBuffer	mVertexBuffer;

	private final FloatBuffer	mColorBuffer;

	private final ByteBuffer	mIndexBuffer;

	public GLLine()
	{
		// Room for two points of three floats (24 bytes). The colours take two RGBA entries (32
		// bytes), and the indices take two bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();

		ByteBuffer cbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		cbb.order(ByteOrder.nativeOrder());
		mColorBuffer = cbb.asFloatBuffer();

		mIndexBuffer = ByteBuffer.allocateDirect(1 * 2);
		
		mVertexBuffer.position(0);
		mColorBuffer.position(0);
		mIndexBuffer.position(0);
	}

	/**
	 * @Title: draw
	 * @Description: 以两个点为参照来画线
	 * @param gl
	 * @param start 起始点
	 * @param end 结束点
	 * @return void
	 */
	public void draw(GL10 gl, PointTD start, PointTD end)
	{

		float val[] = { start.x, start.y, start.z, end.x, end.y, end.z };
		// put advances each buffer, so every position is reset to 0 before GL reads it. Each call
		// overwrites the same two slots.
		mVertexBuffer.put(val);
		float color[] = { 1, 1, 1, 1, 1, 1, 1, 1 };
		mColorBuffer.put(color);
		byte index[] = { 0, 1 };
		mIndexBuffer.put(index);
		mVertexBuffer.position(0);
		mColorBuffer.position(0);
		mIndexBuffer.position(0);
		gl.glLineWidth(5.0f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
		// capacity() is 2, so exactly one segment, from index 0 to index 1, is drawn.
		GLES20.glDrawElements(GL10.GL_LINES, mIndexBuffer.capacity(), GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
	}
}
