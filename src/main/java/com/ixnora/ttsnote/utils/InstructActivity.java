/*
 * Shows an instruction GIF from the app's storage folder. A loading animation plays on the image
 * view until Glide finishes or fails to load the file, and then it is stopped and the image is
 * centred. A placeholder drawable is shown while loading.
 */
package com.ixnora.ttsnote.utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixnora.ttsnote.R;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;

public class InstructActivity extends AppCompatActivity
{

	private ImageView mIV;
	private Animation hyperspaceJumpAnimation;
	private ConstraintLayout.LayoutParams miniParams = null, fullParams = null;
	private final String INSTRUCT_NOTE_LIST = FileBrowse.SD_APP_ROOT + "1_note_list.gif";
	private final String INSTRUCT_NOTE_DETAIL = FileBrowse.SD_APP_ROOT + "2_note_detail.gif";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_instruct);

		mIV = findViewById(R.id.image_gif);
		// Keeps running until ResetImageView clears it in either listener callback.
		hyperspaceJumpAnimation = AnimationUtils.loadAnimation(InstructActivity.this, R.anim.load_animation);
		mIV.startAnimation(hyperspaceJumpAnimation);

		miniParams = new ConstraintLayout.LayoutParams(64, 64);
		fullParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Both callbacks return false, so Glide still applies the loaded image, or its failure
		// handling, to the view.
		Glide.with(this).load(new File(INSTRUCT_NOTE_LIST)).addListener(new RequestListener<Drawable>()
		{
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
			{
				ResetImageView();
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
			{
				ResetImageView();
				return false;
			}
		}).placeholder(R.drawable.alert_dialog_icon_100x100).into(mIV);
	}

	/**
	 * Called on success and on failure alike; FIT_CENTER scales the image to fit inside the view
	 * while keeping its aspect ratio.
	 */
	private void ResetImageView()
	{
		mIV.clearAnimation();
		mIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
}
