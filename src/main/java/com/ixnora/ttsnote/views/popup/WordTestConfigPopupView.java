/*
 * Collects word-test settings in a centered dialog, saves each choice through PreferenceStore as
 * soon as it is picked, and launches WordTestActivity with a random sample of matching notes.
 * onCreate reloads the four saved values, routes every row and button to onClick, and calls
 * updateLabels, which each picker calls again after saving a selection. Each picker opens a
 * ListDialog preselected at the current value and maps the chosen position back to the stored int.
 * startTest filters all notes by title prefix and difficulty, shuffles them, keeps at most count,
 * and passes the notes and mode as Intent extras.
 */
package com.ixnora.ttsnote.views.popup;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.ToastUtil;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.activity.WordTestActivity;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.xpopup.core.CenterPopupView;

import dialog.ListDialog;

import prefs.PreferenceStore;

import listener.OnItemSelectListener;

import data.NoteRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 单词测试配置弹窗。
 * 作为 CenterPopupView 展示居中对话框，提供测试配置选项：
 * - 单词数量（默认10）
 * - 难度范围（星级筛选）
 * - 测试模式（普通/部分拼写/完整拼写）
 * - 速度
 */
public class WordTestConfigPopupView extends CenterPopupView implements View.OnClickListener {

    /**
     * Title prefix a note must start with; "/" turns the prefix check off, and the constructor
     * uses it for null or empty input.
     */
    private final String wordPrefix;

    // 配置键
    public static final String PREF_WORD_TEST_COUNT = "pref_word_test_count";

    public static final String PREF_WORD_TEST_DIFFICULTY = "pref_word_test_difficulty";
    public static final String PREF_WORD_TEST_MODE = "pref_word_test_mode";

    public static final String PREF_WORD_TEST_SPEED = "pref_word_test_speed";

    // 测试数量选项
    private static final String[] COUNT_OPTIONS = {"10", "20", "50", "100"};
    // 难度选项
    private static final String[] DIFFICULTY_LABELS = {"全部", "1颗星", "2颗星", "3颗星", "4颗星", "5颗星"};
    // 测试模式选项
    private static final String[] MODE_LABELS = {"普通记忆", "部分拼写", "完整拼写"};

    // 速度选项
    private static final String[] SPEED_LABELS = {"极速 (0.3秒)", "快速 (0.6秒)", "稳妥 (1.2秒)", "手动翻页"};
    /**
     * Milliseconds, index-aligned with SPEED_LABELS; pickSpeed and updateLabels turn a stored
     * value into a position by searching this array.
     */
    private static final int[] SPEED_VALUES = {300, 600, 1200, 0}; // 0=手动翻页

    /**
     * These defaults match the fallbacks used when reading PreferenceStore in onCreate().
     */
    private int count = 10;
    /**
     * Any non-zero value is compared directly with Note.getDifficulty(), so index i of
     * DIFFICULTY_LABELS means i stars.
     */
    private int difficulty = 0; // 0=全部
    /**
     * Index into MODE_LABELS, passed unchanged to WordTestActivity as the test_mode extra.
     */
    private int mode = 0;

    /**
     * Milliseconds; one of SPEED_VALUES when set through pickSpeed.
     */
    private int speed = 600;

    // 显示值的 TextView
    private TextView countText;
    private TextView difficultyText;
    private TextView modeText;
    private TextView speedText;

    public WordTestConfigPopupView(Context context, String wordPrefix) {
        super(context);
        this.wordPrefix = (wordPrefix == null || wordPrefix.isEmpty()) ? "/" : wordPrefix;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.popup_word_test_config;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // 读取保存的配置
        count = PreferenceStore.getInt(PREF_WORD_TEST_COUNT, 10);
        difficulty = PreferenceStore.getInt(PREF_WORD_TEST_DIFFICULTY, 0);
        mode = PreferenceStore.getInt(PREF_WORD_TEST_MODE, 0);
        speed = PreferenceStore.getInt(PREF_WORD_TEST_SPEED, 600);

        // 初始化控件
        LinearLayout rowCount = findViewById(R.id.row_count);
        LinearLayout rowDifficulty = findViewById(R.id.row_difficulty);
        LinearLayout rowMode = findViewById(R.id.row_mode);
        LinearLayout rowSpeed = findViewById(R.id.row_speed);
        countText = findViewById(R.id.count_text);
        difficultyText = findViewById(R.id.difficulty_text);
        modeText = findViewById(R.id.mode_text);
        speedText = findViewById(R.id.speed_text);
        TextView cancelBtn = findViewById(R.id.cancel_btn);
        TextView startBtn = findViewById(R.id.start_btn);

        // 设置点击事件
        if (rowCount != null) rowCount.setOnClickListener(this);
        if (rowDifficulty != null) rowDifficulty.setOnClickListener(this);
        if (rowMode != null) rowMode.setOnClickListener(this);
        if (rowSpeed != null) rowSpeed.setOnClickListener(this);
        if (cancelBtn != null) cancelBtn.setOnClickListener(this);
        if (startBtn != null) startBtn.setOnClickListener(this);

        // 刷新显示值
        updateLabels();
    }

    private void updateLabels() {
        if (countText != null) countText.setText(String.valueOf(count));
        if (difficultyText != null) {
            // A stored index outside the label array shows label 0 instead of throwing.
            if (difficulty >=0 && difficulty < DIFFICULTY_LABELS.length)
                difficultyText.setText(DIFFICULTY_LABELS[difficulty]);
            else difficultyText.setText(DIFFICULTY_LABELS[0]);
        }
        if (modeText != null) {
            if (mode >=0 && mode < MODE_LABELS.length)
                modeText.setText(MODE_LABELS[mode]);
            else modeText.setText(MODE_LABELS[0]);
        }

        if (speedText != null) {
            // A speed missing from SPEED_VALUES, such as 900, shows label 1.
            int idx = 1; // 默认600
            for (int i = 0; i < SPEED_VALUES.length; i++) {
                if (SPEED_VALUES[i] == speed) {
                    idx = i;
                    break;
                }
            }
            speedText.setText(SPEED_LABELS[idx]);
        }
    }

    @Override
    public void onClick(View v) {
        // Six views share this listener, so it routes by view id; any other id is ignored.
        int id = v.getId();
        if (id == R.id.row_count) {
            pickCount();
        } else if (id == R.id.row_difficulty) {
            pickDifficulty();
        } else if (id == R.id.row_mode) {
            pickMode();
        } else if (id == R.id.row_speed) {
            pickSpeed();
        } else if (id == R.id.cancel_btn) {
            dismiss();
        } else if (id == R.id.start_btn) {
            startTest();
        }
    }

    private void pickCount() {
        // Matches count as text against COUNT_OPTIONS; a count that is not offered, such as 30,
        // preselects the first option.
        int sel = 0;
        for (int i = 0; i < COUNT_OPTIONS.length; i++) {
            if (COUNT_OPTIONS[i].equals(String.valueOf(count))) {
                sel = i;
                break;
            }
        }
        new ListDialog.DialogBuilder(getContext())
                .asSelectList(getContext().getString(R.string.word_test_count), COUNT_OPTIONS, null, sel,
                        new OnItemSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                try {
                                    // The option text is the number itself, so "50" parses to 50;
                                    // if parsing fails, 10 is used.
                                    count = Integer.parseInt(text);
                                } catch (Exception e) {
                                    count = 10;
                                }
                                PreferenceStore.putInt(PREF_WORD_TEST_COUNT, count);
                                updateLabels();
                            }
                        }).show();
    }

    private void pickDifficulty() {
        new ListDialog.DialogBuilder(getContext())
                .asSelectList(getContext().getString(R.string.word_test_difficulty), DIFFICULTY_LABELS, null, difficulty,
                        new OnItemSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // The list position is the difficulty, since DIFFICULTY_LABELS
                                // puts "all" at 0 and n stars at n.
                                difficulty = position;
                                PreferenceStore.putInt(PREF_WORD_TEST_DIFFICULTY, difficulty);
                                updateLabels();
                            }
                        }).show();
    }

    private void pickMode() {
        new ListDialog.DialogBuilder(getContext())
                .asSelectList(getContext().getString(R.string.word_test_mode), MODE_LABELS, null, mode,
                        new OnItemSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // Position maps straight to mode, as MODE_LABELS is ordered by
                                // mode value.
                                mode = position;
                                PreferenceStore.putInt(PREF_WORD_TEST_MODE, mode);
                                updateLabels();
                            }
                        }).show();
    }

    private void pickSpeed() {
        // Starting at 1 matches the 600 ms fallback in updateLabels when speed is not found.
        int sel = 1;
        for (int i = 0; i < SPEED_VALUES.length; i++) {
            if (SPEED_VALUES[i] == speed) {
                sel = i;
                break;
            }
        }
        new ListDialog.DialogBuilder(getContext())
                .asSelectList(getContext().getString(R.string.word_test_speed), SPEED_LABELS, null, sel,
                        new OnItemSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // An out-of-range position changes nothing and saves nothing.
                                if (position >= 0 && position < SPEED_VALUES.length) {
                                    speed = SPEED_VALUES[position];
                                    PreferenceStore.putInt(PREF_WORD_TEST_SPEED, speed);
                                    updateLabels();
                                }
                            }
                        }).show();
    }

    private void startTest() {
        // 1. 从 NoteRepository 获取所有笔记
        ArrayList<Note> allWords = NoteRepository.getAllNotes();
        // With no notes at all, a toast appears and the dialog stays open.
        if (allWords == null || allWords.isEmpty()) {
            ToastUtil.show(R.string.word_test_no_words);

            return;
        }

        // 2. 筛选：排除目录（标题以 "/" 结尾），按前缀和难度筛选
        List<Note> filtered = new ArrayList<>();
        // A note is kept only if its title does not end with "/", it starts with wordPrefix unless
        // that is "/", and its difficulty matches when one is set; with difficulty 3, only notes
        // whose getDifficulty() is 3 remain.
        for (Note note : allWords) {
            String title = note.getTitle();
            // 跳过目录（标题以 "/" 结尾）
            if (title.endsWith("/")) continue;
            // 前缀筛选
            if (!wordPrefix.equals("/") && !title.startsWith(wordPrefix)) continue;
            // 难度筛选（0=全部不筛选）
            if (difficulty != 0 && note.getDifficulty() != difficulty) continue;
            filtered.add(note);
        }

        // Filtering can reject every note even when notes exist, which gives the same toast and
        // leaves the dialog open.
        if (filtered.isEmpty()) {
            ToastUtil.show(R.string.word_test_no_words);

            return;
        }

        // 3. 随机打乱并取 count 个
        Collections.shuffle(filtered);
        // With count 20 and 7 matches, all 7 are used; with 100 matches, the first 20 of the
        // shuffled list.
        int actualCount = Math.min(count, filtered.size());
        List<Note> testWords = filtered.subList(0, actualCount);

        // Reached only after both checks pass, so the dialog closes only when a test actually
        // starts.
        dismiss();

        // 4. 启动测试 Activity
        Intent intent = new Intent(getContext(), WordTestActivity.class);
        // putParcelableArrayListExtra needs an ArrayList and subList is a view of filtered, so the
        // chosen notes are copied first and sent under the key test_words.
        intent.putParcelableArrayListExtra("test_words", new ArrayList<>(testWords));
        intent.putExtra("test_mode", mode);
        getContext().startActivity(intent);
    }
}
