/*
 * Runs a vocabulary quiz over a list of Note objects passed in the launching Intent, showing one
 * word at a time in one of three modes chosen by the test_mode extra. onCreate loads the list,
 * binds the views and calls showCurrentWord, which resets the per-word flags answered and
 * markedWrong and lays out the screen for the mode. Verdicts arrive through the TextWatcher, the
 * submit button, the keyboard action, the forget and correct buttons, while touches on the star
 * strip change the rating directly. Each verdict path moves the Note's difficulty within 1 to 5,
 * writes it with NoteRepository and redraws the stars, and some paths post a delayed task on
 * counterView that calls goToNext after speedMillis. goToNext either moves currentIndex forward
 * and redraws, or on the last word shows the summary dialog built from wrongCount and reviewCount,
 * which closes the activity on confirm.
 */
package com.ixnora.ttsnote.activity;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.TextHelper;
import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseActivity;

import data.NoteRepository;
import dialog.ListDialog;
import prefs.PreferenceStore;
import listener.ConfirmCallback;
import listener.OnItemSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 单词测试 Activity —— 按测试模式（0/1/2）逐个展示单词。
 *
 * <p>核心职责：
 * <ol>
 *   <li><b>测试单词展示</b>：模式 0 显示单词与释义；模式 1 显示部分字母被遮挡的单词与详情，
 *       需拼写输入；模式 2 只显示详情，需拼写输入。</li>
 *   <li><b>用户答案判定</b>：通过 EditText + TextWatcher 实时比对输入与标准答案，
 *       也支持提交按钮或输入法动作键手动提交。</li>
 *   <li><b>难度调整</b>：根据作答结果调整难度并写入数据库，星级可触摸修改。</li>
 *   <li><b>自动推进</b>：作答后按设定的间隔自动切换到下一词，间隔可配置。</li>
 *   <li><b>删除单词</b>：作答后可确认删除当前单词。</li>
 *   <li><b>测试结束</b>：全部作答完毕后弹出结算对话框。</li>
 * </ol>
 */
public class WordTestActivity extends BaseActivity implements View.OnClickListener {

    // ═══════════════════════════════════════════════════════════════════════════
    // 数据字段
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 测试单词列表
     *
     * <p>所有待测试 {@link Note} 对象。</p>
     */
    private ArrayList<Note> words = new ArrayList<>();

    /**
     * 测试模式
     *
     * <p>取值 0、1、2，来自 Intent 的 test_mode，决定显示哪些内容以及是否需要拼写输入。</p>
     */
    private int testMode = 0;

    /**
     * 当前单词索引
     *
     * <p>指向 {@link #words} 的下标。</p>
     */
    private int currentIndex = 0;

    /**
     * 当前题目是否已作答
     *
     * <p>true 表示已判定对错，可用于防止重复提交或禁止修改答案。</p>
     */
    private boolean answered = false;

    /**
     * 当前单词是否可被改判
     *
     * <p>通过 {@link #forgetButton} 作答后为 true，此时 {@link #correctButton} 可将结果改为"不会"。</p>
     */
    private boolean markedWrong = false;

    /**
     * 结算统计的第一个计数
     *
     * <p>答对或点击 {@link #forgetButton} 时加一，改判或删除单词时减一。</p>
     */
    private int wrongCount = 0;

    /**
     * 结算统计的第二个计数
     *
     * <p>答错或点击 {@link #correctButton} 时加一。</p>
     */
    private int reviewCount = 0;

    /**
     * 自动播放间隔 (ms)
     *
     * <p>默认 600ms，可用户配置并持久化。</p>
     */
    private int speedMillis = 600;

    // ═══════════════════════════════════════════════════════════════════════════
    // UI 控件
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 进度标签
     *
     * <p>显示"单词测试 (当前/总数)"，同时用于调度自动推进任务。</p>
     */
    private TextView counterView;

    /**
     * 删除按钮
     *
     * <p>删除当前正在测试的单词。</p>
     */
    private ImageButton deleteButton;

    /**
     * 难度星级指示器
     *
     * <p>按难度染色，触摸星级区域可修改难度。</p>
     */
    private ImageView[] difficultyStars = new ImageView[5];

    /**
     * 自动推进任务引用
     *
     * <p>用于 postDelayed 调度与取消。</p>
     */
    private Runnable autoAdvanceTask = null;

    /**
     * 单词标题（Title）展示控件
     *
     * <p>模式 0 及作答后显示。</p>
     */
    private TextView titleView;

    /**
     * 单词含义展示控件
     *
     * <p>模式 0 及作答后在有内容时显示。</p>
     */
    private TextView meaningView;

    /**
     * 模糊词展示控件
     *
     * <p>模式 1 专用，显示部分字母被下划线替换的单词。</p>
     */
    private TextView maskedView;

    /**
     * 模式 1、2 显示的容器
     */
    private LinearLayout maskedContainer;

    /**
     * 答案输入框
     *
     * <p>用户在此输入拼写。</p>
     */
    private EditText answerInput;

    /**
     * 答案校验文本
     *
     * <p>显示"正确"或"错误"提示。</p>
     */
    private TextView feedbackView;

    /**
     * 详情容器
     *
     * <p>模式 1/2 出题时及作答后显示。</p>
     */
    private LinearLayout detailContainer;

    /**
     * 详情文本
     *
     * <p>显示清理后的笔记正文。</p>
     */
    private TextView detailText;

    /**
     * 提交按钮
     *
     * <p>手动触发校验。</p>
     */
    private TextView checkButton;

    /**
     * 遗忘按钮
     *
     * <p>仅模式 0 显示：难度 -1，{@link #wrongCount} +1。</p>
     */
    private TextView forgetButton;

    /**
     * 正确按钮
     *
     * <p>标记为"不会"并提高难度，或撤销 {@link #forgetButton} 的结果。</p>
     */
    private TextView correctButton;

    /**
     * 下一个按钮
     *
     * <p>跳转到下一题。</p>
     */
    private TextView nextButton;

    /**
     * 继续按钮
     *
     * <p>已作答时点击进入下一题。</p>
     */
    private View continueButton;

    /**
     * 速度配置按钮
     *
     * <p>打开自动播放速度选择。</p>
     */
    private TextView speedView;

    // ═══════════════════════════════════════════════════════════════════════════
    // 自动推进控制
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 停止自动切换辅助方法
     *
     * <p>取消自动播放定时器，恢复按钮默认文案。</p>
     */
    private void stopAutoAdvance() {
        // The task is posted on counterView, so it must be removed from that same view; clearing
        // the reference lets later calls see that nothing is pending.
        if (autoAdvanceTask != null) {
            if (counterView != null) counterView.removeCallbacks(autoAdvanceTask);
            autoAdvanceTask = null;
        }
        if (nextButton != null) {
            // Restores the plain label, dropping the " (0.6s)" countdown suffix that
            // startAutoAdvance adds; the last word, at index size-1, gets the finish text instead
            // of next.
            nextButton.setText(currentIndex == words.size() - 1 ? R.string.word_test_finish : R.string.word_test_next);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 辅助方法
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 清理笔记正文
     *
     * <p>经 {@link TextHelper#cleanText(String)} 处理后，取 `#ღ#` 之前的部分。</p>
     *
     * @param raw 原始 content
     * @return 纯净可读正文
     */
    private String cleanContent(String raw) {
        // Null content yields an empty string so callers can pass the result straight to setText.
        if (raw == null) return "";

        raw = TextHelper.cleanText(raw);

        // 取第一段
        if (raw.contains("#ღ#")) {
            // Only the text before the first marker survives, so "apple, a fruit#ღ#more" becomes
            // "apple, a fruit"; the marker holds no regex metacharacters, so split matches it
            // literally.
            raw = raw.split("#ღ#")[0];
        }
        return raw.trim();
    }

    /**
     * 获取标题末段
     *
     * <p>按 `/` 取最后一段，作为答题焦点。</p>
     *
     * @param title 原始标题
     * @return 焦点段落
     */
    private String getLastSegment(String title) {
        if (title == null) return "";
        // The answer is the part after the last slash, trimmed: "fruit/ apple " gives "apple", a
        // title without a slash is only trimmed, and a title ending in a slash yields an empty
        // answer.
        int idx = title.lastIndexOf('/');
        return idx != -1 ? title.substring(idx + 1).trim() : title.trim();
    }

    /**
     * 获取当前 Note 对象
     *
     * @return 当前待测词条，越界时为 null
     */
    private Note getCurrentNote() {
        // Returns null instead of throwing once the index has run past the list, for instance
        // right after confirmDelete removed the last entry; every caller checks for null and
        // returns.
        if (currentIndex >= 0 && currentIndex < words.size()) return words.get(currentIndex);
        return null;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 答题结果处理
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 答对后统一处理流程
     *
     * <p>1. 计数 {@link #wrongCount} +1；<br>
     * 2. 难度降级至 difficulty-1；<br>
     * 3. 更新数据库；<br>
     * 4. 显示"正确"提示与删除按钮；<br>
     * 5. 展示详情区；<br>
     * 6. 禁用输入框、提交按钮与正确按钮，显示"下一个"；<br>
     * 7. 启动自动推进定时器。</p>
     */
    private void onAnswerCorrect() {
        // Both the TextWatcher and checkAnswer can reach this method for the same word, so the
        // answered flag keeps the counters and difficulty from being changed twice.
        if (answered) return;
        Note note = getCurrentNote();
        if (note == null) return;
        answered = true;
        // A correct spelling raises wrongCount, the same counter markForgot raises; confirmDelete
        // and the revision branch of markCorrected lower it again.
        wrongCount = wrongCount + 1; // 答对时增加此计数
        // Difficulty drops by one but never below 1: 3 becomes 2, and 1 stays 1.
        int newDiff = Math.max(1, note.getDifficulty() - 1);
        note.setDifficulty(newDiff);
        NoteRepository.updateDifficulty(
                note, newDiff);
        NoteRepository.notifyChanged(1, true);
        updateDifficultyStars(newDiff);
        if (feedbackView != null) {
            feedbackView.setVisibility(View.VISIBLE);
            feedbackView.setText(R.string.word_test_correct_short);
            feedbackView.setTextColor(0xFF4CAF50);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Reveals the title, meaning and cleaned content so the full entry is shown after a
        // correct answer in every mode.
        showWordDetails();
        // Disabling the input stops further typing from reaching the verdict logic, and disabling
        // correctButton means a correct spelling cannot be revised.
        if (answerInput != null) answerInput.setEnabled(false);
        if (checkButton != null) checkButton.setEnabled(false);
        if (correctButton != null) correctButton.setEnabled(false);
        if (nextButton != null) {
            nextButton.setVisibility(View.VISIBLE);
        }
        // A correct spelling schedules the move to the next word, whereas a wrong one in
        // checkAnswer leaves advancing to the learner.
        startAutoAdvance();
    }

    private void hideKeyboard() {
        if (answerInput != null) {
            // Uses the input's window token, so it has an effect only while answerInput is
            // attached; it is called before dialogs and when leaving a word.
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 绑定所有 UI 控件
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 绑定全部控件
     *
     * <p>包括：返回/删除/速度/难度/输入/按钮等。
     * 同时注册点击、触摸、文本变化监听器。</p>
     */
    private void bindViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        // Back only finishes the activity; no summary dialog is shown, and any pending countdown
        // is removed in onDestroy.
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        counterView = findViewById(R.id.word_test_counter);

        deleteButton = findViewById(R.id.btn_delete);
        if (deleteButton != null) deleteButton.setOnClickListener(this);

        // 难度星星绑定，触摸星级区域可调整难度
        difficultyStars[0] = findViewById(R.id.wt_star1);
        // The five stars are indexed 0 to 4, matching the loop in updateDifficultyStars.
        difficultyStars[1] = findViewById(R.id.wt_star2);
        difficultyStars[2] = findViewById(R.id.wt_star3);
        difficultyStars[3] = findViewById(R.id.wt_star4);
        difficultyStars[4] = findViewById(R.id.wt_star5);

        android.view.View starContainer = findViewById(R.id.wt_star_container);
        if (starContainer != null) {
            starContainer.setOnTouchListener(new android.view.View.OnTouchListener() {
                private int getStarValueFromPos(float x, int width) {
                    // A zero width, as before layout, falls back to one star instead of dividing
                    // by zero.
                    if (width <= 0) return 1;
                    // Maps the touch x onto fifths of the width: with width 200, x=90 gives
                    // 90/200*5=2.25, cast to 2, plus one, so 3 stars; x equal to the width gives 6
                    // and is clamped to 5, and a finger dragged far past the left edge gives a
                    // value below 1 that is raised to 1.
                    int val = 1 + (int) ((x / width) * 5.0f);
                    if (val < 1) val = 1;
                    if (val > 5) val = 5;
                    return val;
                }

                @Override
                public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                    switch (event.getAction()) {
                        case android.view.MotionEvent.ACTION_DOWN:
                        case android.view.MotionEvent.ACTION_MOVE:
                            // Stops a scrolling parent from taking over the gesture, so dragging
                            // across the strip keeps updating the rating; every DOWN and MOVE
                            // writes the new difficulty through setDifficulty.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setDifficulty(getStarValueFromPos(event.getX(), v.getWidth()));
                            return true;
                        case android.view.MotionEvent.ACTION_UP:
                            // Releases the parent again so it can intercept later gestures.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                        case android.view.MotionEvent.ACTION_CANCEL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                    // Other actions are not consumed and pass on to the view's normal handling.
                    return false;
                }
            });
        }

        // 读取并显示播放速度
        speedMillis = PreferenceStore.getInt("pref_word_test_speed", 600);
        // The stored interval, default 600 ms, is read before the label is drawn, and
        // updateSpeedLabel formats whatever value was saved.
        speedView = findViewById(R.id.word_test_speed);
        if (speedView != null) {
            speedView.setOnClickListener(this);
            updateSpeedLabel();
        }

        // 卡片继续按钮绑定
        continueButton = findViewById(R.id.btn_continue);
        // onClick acts on continueButton only once the current word is answered.
        if (continueButton != null) continueButton.setOnClickListener(this);

        // 下方答题区域控件绑定
        titleView = findViewById(R.id.word_test_title);
        meaningView = findViewById(R.id.word_test_meaning);
        maskedView = findViewById(R.id.word_test_masked);
        maskedContainer = findViewById(R.id.word_test_masked_container);
        answerInput = findViewById(R.id.word_test_input);
        checkButton = findViewById(R.id.word_test_check_btn);
        feedbackView = findViewById(R.id.word_test_feedback);
        detailContainer = findViewById(R.id.word_test_details);
        detailText = findViewById(R.id.word_test_detail_text);

        forgetButton = findViewById(R.id.btn_forget);
        correctButton = findViewById(R.id.btn_correct);
        nextButton = findViewById(R.id.btn_next);
        // All these buttons share the activity's onClick, which dispatches on the view id.
        if (forgetButton != null) forgetButton.setOnClickListener(this);
        if (correctButton != null) correctButton.setOnClickListener(this);
        if (nextButton != null) nextButton.setOnClickListener(this);
        if (checkButton != null) checkButton.setOnClickListener(this);

        // 实时比对输入文本，拼写一致即判定答对
        if (answerInput != null) {
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // answered is checked first, so edits after a verdict, including the
                    // setText("") in showCurrentWord, never judge again.
                    if (answered || s == null) return;
                    Note note = getCurrentNote();
                    if (note == null) return;
                    // Comparison uses the last title segment, trimmed and ignoring case, so typing
                    // "APPLE" for title "fruit/apple" counts as correct the moment the last letter
                    // is entered, with no submit needed.
                    String correctAnswer = getLastSegment(note.getTitle());
                    String typed = s.toString().trim();
                    if (!typed.isEmpty() && typed.equalsIgnoreCase(correctAnswer)) {
                        onAnswerCorrect();
                    } else if (testMode == 1 && feedbackView != null && feedbackView.getVisibility() == View.VISIBLE) {
                        feedbackView.setVisibility(View.GONE);
                    }
                }
            });
            answerInput.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts Done, Next, or a hardware Enter on key down; the key-up of the same
                // press falls through and returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Once judged, the same key skips the countdown and advances at once; before
                    // that it submits like checkButton.
                    if (answered) {
                        stopAutoAdvance();
                        goToNext();
                    } else {
                        checkAnswer();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 模式 1：模糊单词展示（随机将约一半字母或数字替换为下划线）
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 模式 1：模糊单词展示
     * <p>随机选取约一半的字母或数字替换为下划线（至少一个，且多于一个时至少保留一个），
     * 各字符之间以空格分隔。
     *
     * @param w 原始单词
     * @return 模糊后的单词字符串
     */
    private String maskWord(String w) {
        if (w == null || w.isEmpty()) return "";
        List<Integer> indices = new ArrayList<>();

        for (int i = 0; i < w.length(); i++) {
            if (Character.isLetterOrDigit(w.charAt(i))) {
                indices.add(i);
            }
        }

        // A word with no letters or digits, such as "--", is shown unchanged.
        if (indices.isEmpty()) return w;

        // Half the maskable positions are hidden, with Math.round rounding .5 up: "apple" has 5,
        // giving round(2.5)=3 hidden and 2 shown, and "ab" gives 1 hidden.
        int maskCount = Math.max(1, (int) Math.round(indices.size() * 0.5));
        // At least one character stays visible when there are two or more; a one-character word
        // such as "a" is hidden entirely because its count stays at 1.
        if (maskCount >= indices.size() && indices.size() > 1) {
            maskCount = indices.size() - 1;
        }

        // Shuffling and taking the first maskCount picks random positions, so the same word gets a
        // new pattern each time it is shown.
        Collections.shuffle(indices);

        Set<Integer> hiddenIndices = new HashSet<>(indices.subList(0, maskCount));
        StringBuilder sb = new StringBuilder();

        // Every character, hidden or not, is followed by a space and the trailing one is trimmed,
        // so "apple" may become "a _ _ l _"; punctuation and spaces from the original stay
        // visible.
        for (int i = 0; i < w.length(); i++) {
            if (hiddenIndices.contains(i)) {
                sb.append("_ ");
            } else {
                sb.append(w.charAt(i)).append(" ");
            }
        }

        return sb.toString().trim();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 删除确认弹窗：展示当前单词信息，用户确认后从数据库和列表移除
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 删除确认弹窗
     * <p>展示当前单词信息，用户确认后从数据库和列表移除
     *
     * <p>若删除后列表为空或已越过末尾，弹出结算对话框，否则展示下一个单词。</p>
     */
    private void confirmDelete() {
        // The note and its answer are captured now for the dialog text; the confirm callback
        // removes the entry at currentIndex as it stands when confirm is pressed.
        Note note = getCurrentNote();
        if (note == null) return;
        String standardAnswer = getLastSegment(note.getTitle());
        new ListDialog.DialogBuilder(this)
                .buildConfirm(
                        getString(R.string.delete),
                        String.format(getString(R.string.word_test_delete_confirm), standardAnswer),
                        getString(R.string.cancel),
                        getString(R.string.confirm),
                        new ConfirmCallback() {
                            @Override
                            public void onConfirm(String input) {
                                NoteRepository.deleteNote(note);
                                NoteRepository.notifyChanged(1, true);
                                ToastUtil.showToast(standardAnswer + " " + getString(R.string.deleted));
                                if (deleteButton != null)
                                    deleteButton.setVisibility(View.GONE);
                                // Removing shifts the later words down, so currentIndex already
                                // points at the next word and is not incremented.
                                words.remove(currentIndex);
                                // One is taken off wrongCount whatever verdict the deleted word
                                // had, floored at 0.
                                wrongCount = Math.max(0, wrongCount - 1);
                                hideKeyboard();
                                // If the removed word was last, currentIndex equals the new size
                                // and the summary opens, with a total that no longer includes the
                                // deleted word.
                                if (words.isEmpty() || currentIndex >= words.size()) {
                                    showFinishDialog();
                                } else {
                                    // showCurrentWord resets answered and markedWrong, so the next
                                    // word starts unjudged.
                                    showCurrentWord();
                                }
                            }
                        },
                        null,
                        false
                ).show();
    }

    /**
     * 正确按钮点击时的处理函数
     * <p>两种情况：
     *   1. 已通过遗忘按钮作答：改判为"不会"，wrongCount--, reviewCount++，难度 +2
     *   2. 未作答：标记为"不会"，reviewCount++，难度 +1，展示详情
     */
    private void markCorrected() {
        Note note = getCurrentNote();
        if (note == null) return;

        // markedWrong is set only by markForgot and cleared here and in showCurrentWord, so this
        // branch runs at most once per word; when the word was judged any other way the click does
        // nothing.
        if (markedWrong) {
            // 撤销遗忘按钮的结果，改判为"不会"
            stopAutoAdvance();
            markedWrong = false;
            // Undoes the increment markForgot made.
            wrongCount = Math.max(0, wrongCount - 1); // wrongCount 减 1，撤销之前的计数
            reviewCount++; // reviewCount 加 1

            // 难度 +2（抵消之前的 -1），并同步至数据库
            int newDiff = Math.min(5, note.getDifficulty() + 2);
            note.setDifficulty(newDiff);
            NoteRepository.updateDifficulty(
                    note, newDiff);
            NoteRepository.notifyChanged(1, true);
            updateDifficultyStars(newDiff);

            // 隐藏删除按钮
            if (deleteButton != null) deleteButton.setVisibility(View.GONE);

            // 禁用正确按钮并恢复下一题文案
            if (correctButton != null) correctButton.setEnabled(false);
            // Redraws the label without the countdown suffix, since no new timer is started.
            if (nextButton != null) {
                nextButton.setText(currentIndex == words.size() - 1 ?
                        R.string.word_test_finish : R.string.word_test_next);
            }

            ToastUtil.showToast("已更正为：不会 (难度+1)");
        } else if (!answered) {
            // 未作答：直接标记为"不会"
            stopAutoAdvance();
            // Marks the word judged so the TextWatcher, checkAnswer and markForgot ignore it from
            // here on.
            answered = true;
            reviewCount++;// reviewCount 加 1

            // 难度加1
            int newDiff = Math.min(5, note.getDifficulty() + 1);
            note.setDifficulty(newDiff);
            NoteRepository.updateDifficulty(
                    note, newDiff);
            NoteRepository.notifyChanged(1, true);
            updateDifficultyStars(newDiff);

            // 展示单词详情
            showWordDetails();
            hideKeyboard();

            // 阻断多余输入
            if (answerInput != null) answerInput.setEnabled(false);
            if (checkButton != null) checkButton.setEnabled(false);
            if (deleteButton != null) deleteButton.setVisibility(View.GONE);

            // 隐藏遗忘按钮、禁用正确按钮，显示"下一个"
            if (forgetButton != null) forgetButton.setVisibility(View.GONE);
            // No timer is started here, so the learner moves on only through next, continue or the
            // keyboard action.
            if (correctButton != null) correctButton.setEnabled(false);
            if (nextButton != null) {
                nextButton.setText(currentIndex == words.size() - 1 ?
                        R.string.word_test_finish : R.string.word_test_next);
                nextButton.setVisibility(View.VISIBLE);
            }

        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 推进到下一个单词，或当列表全部完成时弹出结果统计
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 推进到下一个单词，或当列表全部完成时弹出结果统计
     *
     * <p>供"下一个"按钮、继续按钮、输入法动作键与自动定时器调用。</p>
     */
    private void goToNext() {
        // Clears any pending task so a manual advance and the timer cannot both fire and skip a
        // word.
        stopAutoAdvance();
        // Moves forward only while a later word exists; on the last index, size-1, the summary
        // dialog opens instead.
        if (currentIndex < words.size() - 1) {
            // In modes 1 and 2 the keyboard is left up, because showCurrentWord refocuses the
            // input for the next word.
            if (testMode == 0) {
                hideKeyboard();
            }
            currentIndex++;
            showCurrentWord();
        } else {
            hideKeyboard();
            // 测试结束
            showFinishDialog();
        }
    }

    /**
     * 遗忘按钮点击时的处理函数
     *
     * <p><b>处理流程：</b>
     * <ol>
     *   <li>标记为已作答，防止重复点击</li>
     *   <li>wrongCount 加 1</li>
     *   <li>difficulty 减 1（最小为 1）并写入数据库</li>
     *   <li>更新难度星星显示</li>
     *   <li>显示详情区域（含标题与含义）</li>
     *   <li>隐藏遗忘按钮，显示"下一个"与删除按钮</li>
     *   <li>启用正确按钮，允许改判</li>
     *   <li>启动自动推进定时器</li>
     * </ol>
     * </p>
     */
    private void markForgot() {
        // Ignored once any verdict exists, so it cannot follow a spelling answer or a
        // correct-button press.
        if (answered) return;
        Note note = getCurrentNote();
        if (note == null) return;
        answered = true;
        wrongCount = wrongCount + 1;
        // Same floor of 1 as a correct spelling: 2 becomes 1, and 1 stays 1.
        int newDiff = Math.max(1, note.getDifficulty() - 1);
        note.setDifficulty(newDiff);
        NoteRepository.updateDifficulty(
                note, newDiff);
        NoteRepository.notifyChanged(1, true);
        updateDifficultyStars(newDiff);
        showWordDetails();
        if (forgetButton != null) forgetButton.setVisibility(View.GONE);
        if (nextButton != null) nextButton.setVisibility(View.VISIBLE);
        if (deleteButton != null) deleteButton.setVisibility(View.VISIBLE);
        // Set after the verdict so the first branch of markCorrected can revise it;
        // showCurrentWord clears it for the next word.
        markedWrong = true;
        if (correctButton != null) {
            // The correct button is enabled here, unlike on the other verdict paths, leaving a
            // window to revise until the countdown moves on.
            correctButton.setEnabled(true);
            correctButton.setVisibility(View.VISIBLE);
        }
        startAutoAdvance();
    }

    /**
     * 展示当前单词的全部详情。
     *
     * <p><b>显示内容：</b>
     * <ul>
     *   <li>标题的最后一段</li>
     *   <li>getThirdstring()：为空时隐藏</li>
     *   <li>清理后的 content</li>
     * </ul>
     * 同时隐藏模糊词。
     * </p>
     */
    private void showWordDetails() {
        Note note = getCurrentNote();
        if (note == null) return;
        // Reads the same fields as showCurrentWord, so it can follow a verdict in any mode.
        String title = getLastSegment(note.getTitle());
        String content = cleanContent(note.getContent());
        String meaning = note.getThirdstring();

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (meaningView != null) {
            // An empty or null meaning hides the view instead of showing a blank line.
            meaningView.setVisibility(TextUtils.isEmpty(meaning) ? View.GONE : View.VISIBLE);
            meaningView.setText(meaning);
        }
        // Only the masked word is hidden; maskedContainer keeps its visibility, so in modes 1 and
        // 2 the container stays on screen.
        if (maskedView != null) maskedView.setVisibility(View.GONE);

        if (detailContainer != null) {
            detailContainer.setVisibility(View.VISIBLE);
            if (detailText != null) detailText.setText(content);
        }
    }

    /**
     * 启动自动播放
     *
     * <p>根据 {@link #speedMillis} 调度定时任务，
     * 定时结束后自动执行 {@link #goToNext()}。间隔为 0 时不自动推进。</p>
     */
    private void startAutoAdvance() {
        // 先取消已有任务
        stopAutoAdvance();

        // A speed of 0, the manual setting, schedules nothing, and stopAutoAdvance above has
        // already restored the plain label.
        if (speedMillis > 0) {
            if (nextButton != null) {
                // With 600 ms the label reads the next text followed by " (0.6s)"; the format uses
                // the default locale, so the decimal separator follows the device.
                String baseText = getString(currentIndex == words.size() - 1 ?
                        R.string.word_test_finish : R.string.word_test_next);
                nextButton.setText(String.format(Locale.getDefault(),
                        "%s (%.1fs)", baseText, speedMillis / 1000f));
            }
            autoAdvanceTask = new Runnable() {
                @Override
                public void run() {
                    // The task is posted on a view and can fire after the screen starts closing,
                    // so it does nothing if the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    goToNext();
                }
            };

            if (counterView != null) {
                // Posting on counterView ties the task to that view's queue, which is why
                // stopAutoAdvance removes it from the same view.
                counterView.postDelayed(autoAdvanceTask, speedMillis);
            }
        }
    }

    /**
     * 设置难度
     *
     * <p>用户触摸星级区域后，立即更新数据库并刷新 UI。</p>
     *
     * @param diff 难度值 1-5。
     */
    private void setDifficulty(int diff) {
        // Values outside 1 to 5 are clamped, so no touch position can store an out-of-range
        // difficulty.
        if (diff < 1) diff = 1;
        if (diff > 5) diff = 5;
        Note note = getCurrentNote();
        if (note == null) return;
        // Writes at once without touching answered or the counters, so a star change neither
        // judges nor advances the word.
        note.setDifficulty(diff);
        NoteRepository.updateDifficulty(
                note, diff);
        NoteRepository.notifyChanged(1, true);
        updateDifficultyStars(diff);
    }

    /**
     * 展示当前单词
     *
     * <p>1. 重置状态至未作答；<br>
     * 2. 更新进度标签并隐藏删除按钮；<br>
     * 3. 根据模式控制各控件显隐；<br>
     * 4. 清空输入框；<br>
     * 5. 模式 1、2 下聚焦输入框并拉起键盘。</p>
     */
    private void showCurrentWord() {
        // Any pending timer from the previous word is dropped first so it cannot skip the word
        // about to be shown.
        stopAutoAdvance();

        Note note = getCurrentNote();
        if (note == null) return;
        // Resetting both flags reopens every verdict path for this word.
        answered = false;
        markedWrong = false;
        String title = getLastSegment(note.getTitle());
        String content = cleanContent(note.getContent());
        String meaning = note.getThirdstring();

        if (counterView != null) {
            // Shows a 1-based position: index 2 of a 10-word list reads 3/10.
            counterView.setText(String.format(Locale.getDefault(),
                    "单词测试 (%d/%d)", currentIndex + 1, words.size()));
        }


        // ===== 隐藏删除按钮 =====
        if (deleteButton != null) deleteButton.setVisibility(View.GONE);

        // ===== 重置难度星星 =====
        updateDifficultyStars(note.getDifficulty());

        // ===== 重置状态 =====
        if (feedbackView != null) {
            feedbackView.setVisibility(View.GONE);
        }
        if (forgetButton != null) {
            forgetButton.setEnabled(true);
            // The forget button is shown only in mode 0; modes 1 and 2 rely on spelling or the
            // correct button.
            forgetButton.setVisibility(testMode != 2 && testMode != 1 ? View.VISIBLE : View.GONE);
        }
        if (correctButton != null) {
            correctButton.setEnabled(true);
            correctButton.setVisibility(View.VISIBLE);
        }
        if (nextButton != null) {
            // Hidden until a verdict, and each verdict path makes it visible again.
            nextButton.setVisibility(View.GONE);
            if (currentIndex == words.size() - 1) {
                nextButton.setText(R.string.word_test_finish);
            } else {
                nextButton.setText(R.string.word_test_next);
            }
        }
        if (answerInput != null) {
            // Clearing the input runs the TextWatcher, which does nothing for empty text.
            answerInput.setText("");
            // Re-enables what onAnswerCorrect, markCorrected and checkAnswer disabled on the
            // previous word.
            answerInput.setEnabled(true);
        }
        if (checkButton != null) checkButton.setEnabled(true);

        // ===== 根据测试模式展示/隐藏内容 =====
        if (testMode == 0) {
            // 模式 0：展示标题与释义
            if (titleView != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
            if (meaningView != null) {
                meaningView.setVisibility(TextUtils.isEmpty(meaning) ? View.GONE : View.VISIBLE);
                meaningView.setText(meaning);
            }
            if (maskedView != null) maskedView.setVisibility(View.GONE);
            // In mode 0 the masked parts and the detail block are hidden; only the title and
            // meaning are shown until a verdict.
            if (maskedContainer != null) maskedContainer.setVisibility(View.GONE);
            if (detailContainer != null) detailContainer.setVisibility(View.GONE);

        } else if (testMode == 1) {
            // 模式 1：隐藏标题与释义，展示模糊单词与详情
            if (titleView != null) titleView.setVisibility(View.GONE);
            if (meaningView != null) meaningView.setVisibility(View.GONE);
            if (maskedView != null) {
                maskedView.setVisibility(View.VISIBLE);
                // A fresh random mask is drawn each time the word is shown.
                maskedView.setText(maskWord(title));
            }
            if (maskedContainer != null) maskedContainer.setVisibility(View.VISIBLE);
            if (detailContainer != null) {
                detailContainer.setVisibility(View.VISIBLE);
                if (detailText != null) detailText.setText(content);
            }

        } else if (testMode == 2) {
            // 模式 2：隐藏标题、释义与模糊单词，仅展示详情
            if (titleView != null) titleView.setVisibility(View.GONE);
            if (meaningView != null) meaningView.setVisibility(View.GONE);
            if (maskedView != null) maskedView.setVisibility(View.GONE);
            // The container is shown while the masked word inside it stays hidden, so mode 2
            // offers only the content as a clue.
            if (maskedContainer != null) maskedContainer.setVisibility(View.VISIBLE);
            if (detailContainer != null) {
                detailContainer.setVisibility(View.VISIBLE);
                if (detailText != null) detailText.setText(content);
            }
        }

        // ===== 自动聚焦并拉起键盘（仅限模式 1、2） =====
        if ((testMode == 1 || testMode == 2) && answerInput != null) {
            // Posted so focus and the soft keyboard are requested after the new layout is applied;
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            answerInput.post(() -> {
                // The activity may finish before the posted action runs, so it returns early then.
                if (isFinishing() || answerInput == null) return;
                // 请求焦点，主动拉起系统输入法
                answerInput.requestFocus();
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(answerInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * 弹出播放速度选择对话框
     *
     * <p>提供 0.3s/0.6s/1.2s/手动 四档，
     * 切换后立即写入偏好并刷新标签。</p>
     */
    private void showSpeedDialog() {
        String[] options = new String[]{
                getString(R.string.word_test_speed_0_3),
                getString(R.string.word_test_speed_0_6),
                getString(R.string.word_test_speed_1_2),
                getString(R.string.word_test_speed_manual)
        };
        // Any stored value other than the four presets preselects the 0.6 s entry.
        int selected = 1;
        if (speedMillis == 300) selected = 0;
        else if (speedMillis == 600) selected = 1;
        else if (speedMillis == 1200) selected = 2;
        else if (speedMillis == 0) selected = 3;

        new ListDialog.DialogBuilder(this)
                .buildSingleChoice(getString(R.string.word_test_speed_title), options, null, selected, new OnItemSelectListener() {
                    @Override
                    public void onSelect(int which, String text) {
                        switch (which) {
                            case 0:
                                speedMillis = 300;
                                break;
                            case 1:
                                speedMillis = 600;
                                break;
                            case 2:
                                speedMillis = 1200;
                                break;
                            case 3:
                                speedMillis = 0;
                                break;
                        }
                        // Saved at once under the key bindViews reads; a countdown already posted
                        // keeps its old delay, and the new interval applies from the next
                        // startAutoAdvance.
                        PreferenceStore.putInt("pref_word_test_speed", speedMillis);
                        updateSpeedLabel();
                        ToastUtil.showToast(getString(R.string.word_test_speed_title) + "：" + text);
                    }
                })
                .show();
    }

    /**
     * 展示测试结果统计弹窗
     * <p>确认后关闭页面
     *
     * <p><b>统计信息：</b>
     * <ul>
     *   <li>测试总数（words.size()）</li>
     *   <li>wrongCount</li>
     *   <li>reviewCount</li>
     * </ul>
     * </p>
     */
    private void showFinishDialog() {
        // Arguments go in the order total, wrongCount, reviewCount; the total is the list size
        // after any deletions.
        String message = String.format(Locale.getDefault(),
                getString(R.string.word_test_finish_stats),
                words.size(), wrongCount, reviewCount);

        new ListDialog.DialogBuilder(this)
                .buildConfirm(
                        getString(R.string.word_test_finish_title),
                        message,
                        "",
                        getString(R.string.confirm),
                        new ConfirmCallback() {
                            @Override
                            public void onConfirm(String input) {
                                finish();
                            }
                        },
                        null,
                        true
                ).show();
    }

    /**
     * 检查用户输入的答案是否正确。
     *
     * <p><b>判定逻辑：</b>
     * <ul>
     *   <li>清理输入的首尾空格</li>
     *   <li>若输入为空，提示并返回</li>
     *   <li>若匹配（equalsIgnoreCase），进入正确流程</li>
     *   <li>模式 1 下不匹配时仅显示错误提示，可继续输入</li>
     *   <li>其他模式下不匹配：reviewCount++, difficulty+1，展示正确答案与详情</li>
     * </ul>
     * </p>
     */
    private void checkAnswer() {
        if (answered) return;
        Note note = getCurrentNote();
        if (note == null) return;
        String typed = answerInput != null ? answerInput.getText().toString().trim() : "";
        // An empty or blank submit only shows a toast and leaves the word open.
        if (TextUtils.isEmpty(typed)) {
            ToastUtil.showToastRes(R.string.word_test_empty_input);
            return;
        }
        // 比對最後一段，大小寫不敏感
        String correctAnswer = getLastSegment(note.getTitle());
        // Same rule as the TextWatcher: trimmed input against the last title segment, ignoring
        // case.
        if (typed.equalsIgnoreCase(correctAnswer)) {
            onAnswerCorrect();
        } else if (testMode == 1) {
            // 模式 1：提交但未拼对，直接显示红字
            if (feedbackView != null) {
                // In mode 1 a miss changes no counter or difficulty and answered stays false, so
                // the learner may keep typing until the watcher accepts the spelling.
                feedbackView.setVisibility(View.VISIBLE);
                feedbackView.setText(R.string.word_test_wrong_short);
                feedbackView.setTextColor(0xFFE53935);
            }
        } else {
            // 错误：展示正确答案与详情
            answered = true;
            hideKeyboard();
            // In modes 0 and 2 a miss ends the word and counts once toward reviewCount.
            reviewCount++;// reviewCount 加 1
            // Raises difficulty by one, capped at 5.
            int newDiff = Math.min(5, note.getDifficulty() + 1);
            note.setDifficulty(newDiff);
            NoteRepository.updateDifficulty(
                    note, newDiff);
            NoteRepository.notifyChanged(1, true);
            updateDifficultyStars(newDiff);
            if (feedbackView != null) {
                feedbackView.setVisibility(View.VISIBLE);
                // The message fills the expected answer into the string resource's placeholder.
                feedbackView.setText(String.format(Locale.getDefault(),
                        getString(R.string.word_test_wrong_msg), correctAnswer));
                feedbackView.setTextColor(0xFFE53935);
            }
            // The delete button stays hidden after a miss, unlike after a correct spelling or a
            // forget.
            if (deleteButton != null) deleteButton.setVisibility(View.GONE);

            // 展示单词详情
            showWordDetails();

            // 禁用输入与按钮
            if (answerInput != null) answerInput.setEnabled(false);
            if (checkButton != null) checkButton.setEnabled(false);

            // 禁用正确按钮，显示“下一个”
            if (correctButton != null) correctButton.setEnabled(false);
            if (nextButton != null) {
                // No countdown is started after a miss, so the learner reads the answer and
                // advances by hand.
                nextButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 更新按钮旁的速度标签
     *
     * <p>根据 {@link #speedMillis} 显示"⚡0.3s"或"✋手动"。</p>
     */
    private void updateSpeedLabel() {
        if (speedView == null) return;
        if (speedMillis == 300) {
            speedView.setText("⚡ 0.3s");
        } else if (speedMillis == 600) {
            speedView.setText("⚡ 0.6s");
        } else if (speedMillis == 1200) {
            speedView.setText("⚡ 1.2s");
        } else if (speedMillis == 0) {
            speedView.setText("✋ 手动");
        } else {
            // Stored values outside the four presets still get a label: 900 ms shows "⚡ 0.9s".
            speedView.setText(String.format(Locale.getDefault(),
                    "⚡ %.1fs", speedMillis / 1000f));
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 难度星星
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 更新难度小星星的染色状态
     * <p>将 difficulty 限制在 1-5，前 difficulty 颗星染为点亮色，其余为灰色。
     *
     * @param difficulty 难度等级（1-5）
     */
    private void updateDifficultyStars(int difficulty) {
        // Clamping means a stored 0 still lights one star and a 7 lights five.
        if (difficulty < 1) difficulty = 1;
        if (difficulty > 5) difficulty = 5;
        for (int i = 0; i < 5; i++) {
            if (difficultyStars[i] == null) continue;
            // With difficulty 3, stars 0 to 2 get the lit tint and 3 to 4 grey; SRC_IN replaces
            // the drawable's color while keeping its shape.
            if (i < difficulty) {
                // 已点亮
                difficultyStars[i].setColorFilter(0xFFFFB300, PorterDuff.Mode.SRC_IN);
            } else {
                // 未点亮部分为灰色
                difficultyStars[i].setColorFilter(0xFFCBD5E1, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    // ═══════════════════════════════════════════════════════════════════════════
    // 按钮点击
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * forgetButton：难度 -1 并展示详情
     * correctButton：标记为"不会"或改判
     * nextButton / continueButton：前往下一个单词
     * checkButton：手动检验输入
     * deleteButton：删除当前单词
     * speedView：选择自动推进速度
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_forget) {
            markForgot();
        } else if (id == R.id.btn_correct) {
            markCorrected();
        } else if (id == R.id.btn_next) {
            stopAutoAdvance();
            goToNext();
        } else if (id == R.id.word_test_check_btn) {
            checkAnswer();
        } else if (id == R.id.btn_delete) {
            stopAutoAdvance();
            // The countdown is stopped before the dialog so the word cannot change while the
            // delete is being confirmed.
            confirmDelete();
        } else if (id == R.id.word_test_speed) {
            showSpeedDialog();
        } else if (id == R.id.btn_continue && answered) {
            // Reached only when the word is judged, per the condition above; a press before that
            // is ignored.
            stopAutoAdvance();
            goToNext();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Activity 生命周期
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 初始化测试界面
     *
     * @param savedInstanceState Activity重新创建时的状态恢复包
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_test);

        if (getIntent() != null) {
            // The list arrives as a parcelable extra under "test_words"; a missing extra keeps the
            // empty list created at declaration.
            ArrayList<Note> extra = getIntent().getParcelableArrayListExtra("test_words");
            if (extra != null) words = extra;
            // A value outside 0 to 2 matches none of the layout branches in showCurrentWord.
            testMode = getIntent().getIntExtra("test_mode", 0);
        }

        // With no words the activity finishes before bindViews, so views stay null;
        // stopAutoAdvance in onDestroy checks each field, so that path still runs.
        if (words == null || words.isEmpty()) {
            ToastUtil.showToastRes(R.string.word_test_no_words);
            finish();
            return;
        }

        // Views must be bound before showCurrentWord, which writes to them.
        bindViews();
        showCurrentWord();
    }

    /**
     * 释放资源
     *
     * <p>清理定时器，防止内存泄漏。</p>
     */
    @Override
    protected void onDestroy() {
        // Removes any pending countdown so goToNext does not run on a closing screen.
        stopAutoAdvance();
        super.onDestroy();
    }
}
