package com.ixnora.ttsnote.function;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad that fills the whole viewport behind the graph. Nothing is drawn until a
 * texture has been loaded.
 */
public class Background {
    private final Texture mTexture = new Texture();
    private int mTextureID = 0;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mColorBuffer;
    private final FloatBuffer mTexCoordBuffer;
    private final ByteBuffer mIndexBuffer;

    public Background() {
        // Corners in clip space (top-left, top-right, bottom-left, bottom-right); the bitmap's
        // first row is t = 0, so it goes at the top.
        mVertexBuffer = floatBuffer(new float[] { -1, 1, 0, 1, 1, 0, -1, -1, 0, 1, -1, 0 });
        mTexCoordBuffer = floatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
        mColorBuffer = floatBuffer(new float[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
        mIndexBuffer = ByteBuffer.allocateDirect(4);
        mIndexBuffer.put(new byte[] { 0, 2, 1, 3 });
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

    /**
     * Loads the picture from the stream, or from the path when the stream is null. With neither,
     * or when loading fails, the background is switched off.
     */
    public void SetTexture(GL10 gl, InputStream in, String path) {
        if (mTextureID != 0) {
            gl.glDeleteTextures(1, new int[] { mTextureID }, 0);
        }
        mTextureID = 0;
        if (in == null && path == null) {
            return;
        }
        int[] tmp = new int[1];
        gl.glGenTextures(1, tmp, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tmp[0]);
        boolean ret;
        if (in != null) {
            ret = mTexture.SetTexture(gl, in);
        } else {
            ret = mTexture.SetTexture(gl, path);
        }
        if (ret) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            mTextureID = tmp[0];
        } else {
            gl.glDeleteTextures(1, tmp, 0);
        }
    }

    /**
     * Draws with identity matrices, so the quad covers the viewport whatever the projection and
     * model-view are; both are restored afterwards. Lighting is off for the quad and turned back
     * on, as the graph renderer keeps it enabled.
     */
    public void Draw(GL10 gl) {
        if (mTextureID == 0) {
            return;
        }
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_LIGHTING);

        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }
}
