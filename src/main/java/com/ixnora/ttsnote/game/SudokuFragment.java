/*
 * Plays Sudoku. generateSolution fills a random valid grid, makePuzzle blanks cells while
 * countSolutions confirms the answer stays unique, and the fragment shows the result as TextView
 * cells with a digit keypad. Three arrays carry the game: mSolution is the answer, mPuzzle the
 * givens (0 = blank) and mGrid the player's board, which starts as a copy of mPuzzle. Taps go
 * through selectCell and enterDigit, and each change writes mGrid and then redraws every cell
 * through showGrid. The static helpers work on plain 9×9 int arrays and never touch the views.
 */
package com.ixnora.ttsnote.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.views.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import skin.support.content.res.SkinCompatResources;

/**
 * The Sudoku tab of the main screen (list type 5). Tap an empty cell, then a digit. A wrong digit
 * is shown in red and adds one to the error count kept under PrefsHelper.PREF_SUDOKU_ERROR.
 */
public class SudokuFragment extends BaseFragment {

    public static final int SIZE = 9;
    /** Cells blanked in a new puzzle, as far as the solution stays unique. */
    public static final int BLANKS = 45;

    private static final int COLOR_CELL = Color.WHITE;
    private static final int COLOR_SELECTED = 0xFFBBDEFB;
    private static final int COLOR_WRONG = Color.RED;

    private final Random mRandom = new Random();
    private int[][] mSolution;
    private int[][] mPuzzle;
    /**
     * Only blank puzzle cells can be selected, so the givens in this board are never overwritten.
     */
    private int[][] mGrid;
    /**
     * -1 means no selection; both indexes are always set together, so enterDigit tests mSelRow
     * alone.
     */
    private int mSelRow = -1;
    private int mSelCol = -1;

    private TextView[][] mCells;
    private TextView mStatus;

    public static BaseFragment newInstance() {
        return new SudokuFragment();
    }

    @Override
    public View initView() {
        Context context = getActivity();
        int pad = CommonTools.dip2px(context, 8);
        int thin = CommonTools.dip2px(context, 1);
        int thick = CommonTools.dip2px(context, 2);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        // The board's own colour shows through the gaps between the cells as the grid lines.
        LinearLayout board = new LinearLayout(context);
        board.setOrientation(LinearLayout.VERTICAL);
        board.setPadding(thick, thick, thick, thick);
        board.setBackgroundColor(SkinCompatResources.getColor(context, R.color.main_text_color));
        // Width left for nine cells after the root padding, the board padding on both sides and
        // eight gaps (two thick box borders, six thin). On a 1080 px screen with pad 24, thin 3
        // and thick 6 this is 1080 - 48 - 12 - 18 - 12 = 990, so a cell gets 110 px unless the 48
        // dp cap is smaller.
        int avail = getResources().getDisplayMetrics().widthPixels - 2 * pad - 2 * thick - 6 * thin - 2 * thick;
        int cellSize = Math.min(avail / SIZE, CommonTools.dip2px(context, 48));

        mCells = new TextView[SIZE][SIZE];
        for (int row = 0; row < SIZE; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < SIZE; col++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(20);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellSize, cellSize);
                // Gaps fall only between cells: none before column 0, thick before columns 3 and
                // 6, thin elsewhere; rows follow the same rule through topMargin.
                lp.leftMargin = col == 0 ? 0 : (col % 3 == 0 ? thick : thin);
                lp.topMargin = row == 0 ? 0 : (row % 3 == 0 ? thick : thin);
                final int r = row;
                final int c = col;
                cell.setOnClickListener(v -> selectCell(r, c));
                line.addView(cell, lp);
                mCells[row][col] = cell;
            }
            board.addView(line);
        }
        root.addView(board);

        LinearLayout keys = new LinearLayout(context);
        keys.setOrientation(LinearLayout.HORIZONTAL);
        for (int digit = 1; digit <= SIZE; digit++) {
            Button key = new Button(context);
            key.setText(String.valueOf(digit));
            key.setMinWidth(0);
            key.setMinimumWidth(0);
            key.setPadding(0, 0, 0, 0);
            final int d = digit;
            key.setOnClickListener(v -> enterDigit(d));
            keys.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        LinearLayout.LayoutParams keysLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        keysLp.topMargin = pad;
        root.addView(keys, keysLp);

        mStatus = new TextView(context);
        mStatus.setTextSize(16);
        mStatus.setPadding(0, pad, 0, pad);
        root.addView(mStatus);

        Button newGame = new Button(context);
        newGame.setText(R.string.sudoku_new_game);
        newGame.setOnClickListener(v -> newGame());
        root.addView(newGame);

        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(SkinCompatResources.getColor(context, R.color.windowBackground));
        scroll.addView(root);

        // An instance that already holds a game keeps it when its view is rebuilt; only the first
        // call starts a new game.
        if (mSolution == null) {
            newGame();
        } else {
            showGrid();
        }
        return scroll;
    }

    private void newGame() {
        mSolution = generateSolution(mRandom);
        mPuzzle = makePuzzle(mSolution, BLANKS, mRandom);
        mGrid = copy(mPuzzle);
        mSelRow = -1;
        mSelCol = -1;
        showGrid();
    }

    /** Only the cells the puzzle left empty can be chosen. */
    private void selectCell(int row, int col) {
        // Givens cannot be chosen, and nothing can be chosen once the board is solved; a blank
        // holding a wrong entry can be chosen again and overwritten.
        if (mPuzzle[row][col] != 0 || isSolved(mGrid, mSolution)) {
            return;
        }
        mSelRow = row;
        mSelCol = col;
        showGrid();
    }

    private void enterDigit(int digit) {
        if (mSelRow < 0 || isSolved(mGrid, mSolution)) {
            return;
        }
        mGrid[mSelRow][mSelCol] = digit;
        // Each wrong digit counts, even the same wrong digit entered twice; the total is kept in
        // preferences, so it carries over between games.
        if (!isCorrect(mSolution, mSelRow, mSelCol, digit)) {
            PrefsHelper.SetInteger(PrefsHelper.PREF_SUDOKU_ERROR, PrefsHelper.GetInteger(PrefsHelper.PREF_SUDOKU_ERROR, 0) + 1);
        }
        // Clearing the selection removes the highlight and, with the isSolved guards, blocks
        // further input until a new game.
        if (isSolved(mGrid, mSolution)) {
            mSelRow = -1;
            mSelCol = -1;
            CommonTools.showToast(getString(R.string.sudoku_solved));
        }
        showGrid();
    }

    private void showGrid() {
        Context context = mStatus.getContext();
        int givenColor = SkinCompatResources.getColor(context, R.color.main_text_color);
        int enteredColor = SkinCompatResources.getColor(context, R.color.colorPrimary);
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                TextView cell = mCells[row][col];
                int digit = mGrid[row][col];
                boolean given = mPuzzle[row][col] != 0;
                cell.setText(digit == 0 ? "" : String.valueOf(digit));
                cell.setTypeface(null, given ? Typeface.BOLD : Typeface.NORMAL);
                if (given) {
                    cell.setTextColor(givenColor);
                } else if (digit != 0) {
                    cell.setTextColor(isCorrect(mSolution, row, col, digit) ? enteredColor : COLOR_WRONG);
                }
                cell.setBackgroundColor(row == mSelRow && col == mSelCol ? COLOR_SELECTED : COLOR_CELL);
            }
        }
        String errors = getString(R.string.sudoku_errors, PrefsHelper.GetInteger(PrefsHelper.PREF_SUDOKU_ERROR, 0));
        mStatus.setText(isSolved(mGrid, mSolution) ? getString(R.string.sudoku_solved) + " " + errors : errors);
        mStatus.setTextColor(givenColor);
    }

    /** A full valid grid, filled cell by cell by backtracking, with the digits tried in random order. */
    public static int[][] generateSolution(Random random) {
        int[][] grid = new int[SIZE][SIZE];
        fill(grid, 0, random);
        return grid;
    }

    /**
     * Fills cells in row-major order, cell 10 being row 1, column 1; it returns true once index 81
     * is reached, meaning every cell from here on holds a digit.
     */
    private static boolean fill(int[][] grid, int cell, Random random) {
        if (cell == SIZE * SIZE) {
            return true;
        }
        int row = cell / SIZE;
        int col = cell % SIZE;
        List<Integer> digits = new ArrayList<>();
        for (int d = 1; d <= SIZE; d++) {
            digits.add(d);
        }
        Collections.shuffle(digits, random);
        for (int d : digits) {
            // The cell may still hold the digit tried before; canPlace skips the cell itself, so
            // that leftover does not block the check.
            if (canPlace(grid, row, col, d)) {
                grid[row][col] = d;
                if (fill(grid, cell + 1, random)) {
                    return true;
                }
            }
        }
        // Reset before backtracking, so checks made from earlier cells do not see a digit from a
        // failed branch.
        grid[row][col] = 0;
        return false;
    }

    /** True when digit is not yet in the row, the column or the 3×3 box of the cell (the cell itself aside). */
    public static boolean canPlace(int[][] grid, int row, int col, int digit) {
        for (int i = 0; i < SIZE; i++) {
            if ((i != col && grid[row][i] == digit) || (i != row && grid[i][col] == digit)) {
                return false;
            }
        }
        // Top-left corner of the 3×3 box: row 5 gives 5 / 3 * 3 = 3, so rows 3 to 5 are checked.
        int boxRow = row / 3 * 3;
        int boxCol = col / 3 * 3;
        for (int r = boxRow; r < boxRow + 3; r++) {
            for (int c = boxCol; c < boxCol + 3; c++) {
                if ((r != row || c != col) && grid[r][c] == digit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A copy of solution with up to blanks cells set to 0, tried in random order. A cell stays filled
     * when blanking it would give the puzzle a second solution.
     */
    public static int[][] makePuzzle(int[][] solution, int blanks, Random random) {
        int[][] puzzle = copy(solution);
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < SIZE * SIZE; i++) {
            cells.add(i);
        }
        Collections.shuffle(cells, random);
        int removed = 0;
        for (int cell : cells) {
            // Ends after blanks removals; if too few cells can go without creating a second
            // solution, fewer than blanks are removed.
            if (removed == blanks) {
                break;
            }
            int row = cell / SIZE;
            int col = cell % SIZE;
            int saved = puzzle[row][col];
            puzzle[row][col] = 0;
            // A limit of 2 is enough to tell unique from ambiguous, and the count is at least 1
            // because solution itself fits; the copy keeps the search off puzzle.
            if (countSolutions(copy(puzzle), 2) == 1) {
                removed++;
            } else {
                puzzle[row][col] = saved;
            }
        }
        return puzzle;
    }

    /** The number of solutions of grid (0 = empty cell), counted up to limit. grid is used as scratch. */
    public static int countSolutions(int[][] grid, int limit) {
        // The empty cell with the fewest candidates is tried first.
        int bestRow = -1;
        int bestCol = -1;
        int bestCount = SIZE + 1;
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                if (grid[row][col] != 0) {
                    continue;
                }
                int count = 0;
                for (int d = 1; d <= SIZE; d++) {
                    if (canPlace(grid, row, col, d)) {
                        count++;
                    }
                }
                if (count < bestCount) {
                    bestCount = count;
                    bestRow = row;
                    bestCol = col;
                }
            }
        }
        // No empty cell is left, so the grid counts as one complete solution.
        if (bestRow < 0) {
            return 1;
        }
        int found = 0;
        // Each branch gets limit - found, so the total never exceeds limit: with limit 2, after
        // the first digit yields one solution the rest are searched for just one more. A cell with
        // no candidate (bestCount 0) yields 0, ending that branch.
        for (int d = 1; d <= SIZE && found < limit; d++) {
            if (canPlace(grid, bestRow, bestCol, d)) {
                grid[bestRow][bestCol] = d;
                found += countSolutions(grid, limit - found);
            }
        }
        // Empties the cell again, so the caller gets back the grid as it was before this level.
        grid[bestRow][bestCol] = 0;
        return found;
    }

    public static boolean isCorrect(int[][] solution, int row, int col, int digit) {
        return solution[row][col] == digit;
    }

    /** True when every cell is filled with the solution's digit. */
    public static boolean isSolved(int[][] grid, int[][] solution) {
        // Since makePuzzle keeps the solution unique, matching mSolution is the same as having a
        // valid full board.
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                if (grid[row][col] != solution[row][col]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int[][] copy(int[][] grid) {
        int[][] result = new int[SIZE][];
        for (int row = 0; row < SIZE; row++) {
            // Each row is cloned, so changes to the copy never reach the source rows.
            result[row] = grid[row].clone();
        }
        return result;
    }
}
