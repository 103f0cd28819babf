package com.sp.ispeecher.OpenGL;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.ixnora.ttsnote.views.LorleRixActivity;
import com.sp.ispeecher.Dictionary.XmlManager;
import com.sp.ispeecher.Tools.JTools;

/**
 * The recall statistics chart: correct and wrong answers per day, drawn by GLContent through
 * GLRender. Dragging scrolls the days.
 */
public class GLActivity extends Activity {
    private GLSurfaceView mGLView;
    private GLRender mRender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRender = new GLRender(this);
        mRender.SetFavorCount(JTools.XML_GetCount(XmlManager.XML_FAVOR));
        mGLView = new GLSurfaceView(this);
        mGLView.setRenderer(mRender);
        LorleRixActivity.forwardTouches(mGLView, (v, event) -> {
            mRender.onTouchEvent(event);
            return true;
        });
        setContentView(mGLView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    @Override
    protected void onPause() {
        mGLView.onPause();
        super.onPause();
    }
}
