package com.sp.ispeecher.Audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.io.IOException;

/**
 * Dialog to record one's own pronunciation and play it back. The recording (AAC in MPEG-4) is
 * kept in FileBrowse.RECORDER and replaced by the next one. Needs the RECORD_AUDIO permission.
 */
public class AudioRecordDialog {
    private static final String FILE_NAME = "record.m4a";

    private final Context mContext;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private TextView mStatus;
    private Button mRecord;

    public AudioRecordDialog(Context context) {
        mContext = context;
    }

    public void Show() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        mStatus = new TextView(mContext);
        mStatus.setText("点击“录音”开始");
        layout.addView(mStatus);

        mRecord = new Button(mContext);
        mRecord.setText("录音");
        mRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder == null) {
                    StartRecord();
                } else {
                    StopRecord();
                }
            }
        });
        layout.addView(mRecord);

        Button play = new Button(mContext);
        play.setText("播放");
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Play();
            }
        });
        layout.addView(play);

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle("录音")
                .setView(layout)
                .setNegativeButton("关闭", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                StopRecord();
                StopPlay();
            }
        });
        dialog.show();
    }

    private String GetPath() {
        FileBrowse.MakeDirs(FileBrowse.RECORDER);
        return FileBrowse.RECORDER + FILE_NAME;
    }

    private void StartRecord() {
        StopPlay();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(GetPath());
            mRecorder.prepare();
            mRecorder.start();
            mRecord.setText("停止");
            mStatus.setText("正在录音…");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            mStatus.setText("无法录音");
        }
    }

    private void StopRecord() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
            mStatus.setText("录音完成");
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            mStatus.setText("录音太短");
        }
        mRecorder.release();
        mRecorder = null;
        mRecord.setText("录音");
    }

    private void Play() {
        StopRecord();
        StopPlay();
        String path = GetPath();
        if (!new File(path).exists()) {
            mStatus.setText("还没有录音");
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    StopPlay();
                }
            });
            mPlayer.start();
            mStatus.setText("正在播放…");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            StopPlay();
            mStatus.setText("无法播放");
        }
    }

    private void StopPlay() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
