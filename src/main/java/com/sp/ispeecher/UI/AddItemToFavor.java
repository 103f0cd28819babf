/*
 * Shows a dialog where the user types a word and its translation; each tap on the dialog's button
 * wraps the two texts in a Word, hands it to the WordsReader and clears both fields so another
 * pair can be entered. Cancelling the dialog sends a message to the Handler given to initView.
 * initView must run before any click, because it sets the editors, the reader and the handler. Two
 * private helpers animate the form: inputAnimator narrows the input area and, when done, hides it
 * and reveals the progress view, which progressAnimator scales in with a JellyInterpolator bounce.
 */
package com.sp.ispeecher.UI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.JTools;

public class AddItemToFavor implements View.OnClickListener {

    private float mWidth, mHeight;
    AlertDialog mDialog = null;
    private WordsReader mFavor;
    private TextView mBtnLogin;
    private View progress;
    private View mInputLayout;
    private EditText mWordEditor, mTransEditor;
    private Handler mHandler;

    public void initView(Context context, WordsReader reader, Handler handler) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.additem, null);
        mBtnLogin = view.findViewById(R.id.main_btn_login);
        progress = view.findViewById(R.id.layout_progress);
        mInputLayout = view.findViewById(R.id.input_layout);

        mWordEditor = view.findViewById(R.id.input_layout_name);
        mTransEditor = view.findViewById(R.id.input_layout_translate);

        mBtnLogin.setOnClickListener(this);
        builder.setView(view);
        // Keeps the dialog at least half of JTools.SCREEN_HEIGHT tall.
        view.setMinimumHeight(JTools.SCREEN_HEIGHT / 2);
        mDialog = builder.create();
        mFavor = reader;
        mHandler = handler;
        mDialog.show();
        // Fires only when the dialog is cancelled, not on every dismiss.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface d){
                // Only the what field, 259, is set; the receiver tells this message apart by that
                // value alone.
                Message message = new Message();
                message.what = 259;
                mHandler.sendMessage(message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Word item = new Word();
        item.mWord = mWordEditor.getText().toString();
        item.mTrans = mTransEditor.getText().toString();
        // Empty fields are not checked, so empty strings are passed on as they are.
        mFavor.AddItem(item);

        // Clearing the fields leaves the dialog open for the next entry.
        mWordEditor.setText("");
        mTransEditor.setText("");
    }

    /**
     * 输入框出现动画
     *
     * @param view 控件
     * @param w    宽度
     * @param h    高度
     */
    private void inputAnimator(final View view, float w, float h) {
        AnimatorSet set = new AnimatorSet();

        // Grows the left and right margins together from 0 to w, narrowing the view; with w = 100
        // and the accelerate-decelerate curve, both margins are 50 at the halfway point in time.
        ValueAnimator animator = ValueAnimator.ofFloat(0, w);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // The view's layout params must be MarginLayoutParams, or this cast throws.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                        .getLayoutParams();
                params.leftMargin = (int) value;
                params.rightMargin = (int) value;
                view.setLayoutParams(params);
            }
        });

        // Shrinks mInputLayout horizontally to half width, whichever view gets the margin
        // animation.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mInputLayout,
                "scaleX", 1f, 0.5f);
        // Duration and interpolator set on the AnimatorSet apply to both child animators.
        set.setDuration(1000);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(animator, animator2);
        set.start();
        // Added after start(), yet onAnimationEnd still arrives, because the set finishes on later
        // frames.
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Order matters: the progress view is shown and starts scaling before the input
                // form is hidden, so the form area never goes blank.
                progress.setVisibility(View.VISIBLE);
                progressAnimator(progress);
                mInputLayout.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

    }

    /**
     * 输入框显示进度动画
     *
     * @param view
     */
    private void progressAnimator(final View view) {
        // Both axes grow from half size to full size together over one second, and
        // JellyInterpolator makes them overshoot and wobble before settling.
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
