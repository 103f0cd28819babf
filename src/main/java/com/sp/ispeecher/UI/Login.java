/*
 * Shows a login form inside an alert dialog and, when its button is tapped, plays a two-stage
 * transition from the form to a progress indicator. initView inflates the layout, keeps the views
 * in fields and registers this object as the button's click listener, so initView must run before
 * any click can arrive. onClick hides the name and password rows and squeezes the input layout.
 * When that animation ends, the progress layout is shown and grown while the input layout is
 * hidden.
 */
package com.sp.ispeecher.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sp.ispeecher.R;
import com.sp.ispeecher.Tools.JTools;

public class Login implements View.OnClickListener {
	/**
	 * 按钮
	 */
	private TextView mBtnLogin;
	/**
	 * 进度圈圈的布局
	 */
	private View progress;
	/**
	 * 输入框的父布局
	 */
	private View mInputLayout;
	/**
	 * 控件宽度
	 */
	private float mWidth;
	/**
	 * 控件高度
	 */
	private float mHeight;
	
	private LinearLayout mName;
	private LinearLayout mPsw;
	
	/**
	 * Builds and shows a new dialog on every call. Its content is at least half of
	 * JTools.SCREEN_HEIGHT tall, for example 960 px on a 1920 px screen.
	 */
	public void initView(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.activity_login, null);

		mBtnLogin = (TextView) view.findViewById(R.id.main_btn_login);
		progress = view.findViewById(R.id.layout_progress);
		mInputLayout = (View) view.findViewById(R.id.input_layout);
		mName = (LinearLayout) view.findViewById(R.id.input_layout_name);
		mPsw = (LinearLayout) view.findViewById(R.id.input_layout_psw);
		mBtnLogin.setOnClickListener(this);
		builder.setView(view);
		view.setMinimumHeight(JTools.SCREEN_HEIGHT/2);
		builder.create().show();
	}

	/**
	 * 点击登陆触发的事件 1、输入框的响应 2、进度圈圈的出现
	 */
	@Override
	public void onClick(View v) {
		// 隐藏提示信息
		mWidth = mBtnLogin.getMeasuredWidth();
		mHeight = mBtnLogin.getMeasuredHeight();

		// The rows become INVISIBLE rather than GONE, so they keep their space and the input
		// layout's height does not collapse while it animates.
		mName.setVisibility(View.INVISIBLE);
		mPsw.setVisibility(View.INVISIBLE);

		inputAnimator(mInputLayout, mWidth, mHeight);
	}

	/**
	 * 输入框的动画效果
	 * 
	 * @param view
	 *            控件
	 * @param w
	 *            宽
	 * @param h
	 *            高
	 */
	private void inputAnimator(final View view, float w, float h) {

		AnimatorSet set = new AnimatorSet();

		// Each frame writes the same value to the left and right margins. For a 300 px button the
		// margins end at 300 px each, taking 600 px from the layout's width. The int cast
		// truncates, so 149.7 becomes 149.
		ValueAnimator animator = ValueAnimator.ofFloat(0, w);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				// The cast requires the parent to give the input layout MarginLayoutParams; any
				// other params type throws ClassCastException.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
						.getLayoutParams();
				params.leftMargin = (int) value;
				params.rightMargin = (int) value;
				view.setLayoutParams(params);
			}
		});

		ObjectAnimator animator2 = ObjectAnimator.ofFloat(mInputLayout,
				"scaleX", 1f, 0.5f);
		set.setDuration(1000);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		// Both animators take the set's 1000 ms duration and ease-in-out interpolator because they
		// play together, so the margins close in while scaleX halves the layout.
		set.playTogether(animator, animator2);
		set.start();
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The progress view is revealed only after the squeeze finishes, and it starts
				// from the same 0.5 scale the input layout reached; the input layout is then
				// hidden.
				progress.setVisibility(View.VISIBLE);
				progressAnimator(progress);
				mInputLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * 出现进度条
	 * 
	 * @param view
	 */
	private void progressAnimator(final View view) {
		// Scales both axes together from half to full size over 1000 ms, with the timing shaped by
		// JellyInterpolator.
		PropertyValuesHolder animator = PropertyValuesHolder.ofFloat("scaleX",
				0.5f, 1f);
		PropertyValuesHolder animator2 = PropertyValuesHolder.ofFloat("scaleY",
				0.5f, 1f);
		ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(view,
				animator, animator2);
		animator3.setDuration(1000);
		animator3.setInterpolator(new JellyInterpolator());
		animator3.start();

	}
}
