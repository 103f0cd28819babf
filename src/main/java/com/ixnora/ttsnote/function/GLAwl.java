package com.ixnora.ttsnote.function;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Arrowhead for an axis: a three-sided pyramid whose base (radius size) lies in the XZ plane at
 * the origin and whose tip points along +Y, GetLength() away. Callers rotate it onto their axis.
 */
public class GLAwl {
    private final float mLength;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mColorBuffer;
    private final FloatBuffer mTexCoordBuffer;
    private final ByteBuffer mIndexBuffer;

    public GLAwl(float size) {
        mLength = size * 3.0f;

        // Tip first, then three base corners 120° apart.
        float[] vertex = new float[4 * 3];
        vertex[1] = mLength;
        for (int i = 0; i < 3; i++) {
            double a = i * 2.0 * Math.PI / 3.0;
            vertex[3 + i * 3] = (float) (size * Math.cos(a));
            vertex[3 + i * 3 + 2] = (float) (size * Math.sin(a));
        }
        mVertexBuffer = floatBuffer(vertex);

        // Own colour and texture coordinate arrays for the four vertices, so whichever client
        // arrays the renderer left enabled are read within bounds.
        float[] color = new float[4 * 4];
        Arrays.fill(color, 1.0f);
        mColorBuffer = floatBuffer(color);
        mTexCoordBuffer = floatBuffer(new float[4 * 2]);

        // Three sides and the base.
        mIndexBuffer = ByteBuffer.allocateDirect(12);
        mIndexBuffer.put(new byte[] { 0, 1, 2, 0, 2, 3, 0, 3, 1, 1, 3, 2 });
        mIndexBuffer.position(0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }

    public float GetLength() {
        return mLength;
    }

    public void Draw(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, mIndexBuffer.capacity(), GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
    }
}
