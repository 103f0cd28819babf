/*
 * Runs OCR over pictures on one background worker thread, either over the PNG/JPG files of a
 * folder or over a single in-memory bitmap, and stores the recognised text in the database. init
 * starts the worker, and start sets the running flag that the worker polls every 100 ms. Each pass
 * reloads the model, handles the chosen mode, then clears the flag. Folder passes resume from a
 * position saved in preferences and skip pictures whose stored modification time still matches.
 * Results and progress reach the registered callback on the worker thread, and getString parses
 * stored records back into a date and text.
 */
package com.ixnora.ttsnote.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.paddle.lite.demo.ocr.OcrResultModel;
import com.baidu.paddle.lite.demo.ocr.Predictor;
import com.ixnora.ttsnote.common.CommonCallback;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanPicture
{
	/**
	 * Values for setMode; the worker reads the mode only when a pass begins.
	 */
	public static int SCAN_PICTURE = 0;
	public static int SCAN_IMAGE = 1;

	/**
	 * Separates the fields of a stored record: the file's modification time first, then a label
	 * and its points for each recognised item.
	 */
	private final static String sSep = "ღ"; // 专门用来分隔行的 分隔符
	private String mScanPath = FileBrowse.SD_ROOT;
	/**
	 * Set by start and stop on the caller's thread and cleared by the worker, hence volatile; the
	 * folder loop checks it before each file, so stop takes effect between pictures.
	 */
	private volatile boolean mRunning = false;
	private Context mContext = null;
	protected Predictor mPredictor = null;// 已训练模型，默认词库，用于文本检测+文字识别

	private CommonCallback.RecognizeCallback mCallback = null;
	private int mProcessPos = 0;// 处理了多少条了
	private int mProcessCount = 0;// 一共需要处理多少条了
	/**
	 * Keeps the worker loop alive until unInit clears it.
	 */
	private volatile boolean bThread = false;

	private int mScanMode = SCAN_PICTURE;

	public Bitmap mImage = null;
	private String mPicPath = "";
	private final Thread mWorkThread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			while (bThread)
			{
				if (mRunning)
				{
					// The model is released and loaded again at the start of every pass, so each
					// start pays the full load time.
					if (mPredictor.isLoaded())
					{
						mPredictor.releaseModel();
					}
					if (!mPredictor.isLoaded())
					{
						UpdateUI(null, "加载中");
						mPredictor.init(mContext, "models/ocr_v2_for_cpu",
								"labels/ppocr_keys_v1.txt", 4, "LITE_POWER_HIGH",
								"BGR", new long[]{1, 3, 960}, new float[]{0.485f, 0.456f, 0.406f},
								new float[]{0.229f, 0.224f, 0.225f}, 0.7f);
					}
					if (mScanMode == SCAN_IMAGE)
					{
						HandleImage();
					} else if (mScanMode == SCAN_PICTURE)
					{
						HandleFiles();
					}
					// Cleared only after the pass, so isRunning stays true for its whole length;
					// HandleFiles may already have cleared it at the last file.
					mRunning = false;
				}
				else // 空闲时等待
				{
					try
					{
						// Idle polling, so a start is noticed within about 100 ms.
						Thread.sleep(100);
					} catch (Exception e)
					{
					}

				}
			}
		}
	});

	public void setScanPath(String path)
	{
		mScanPath = path;
	}

	public void start()
	{
		mRunning = true;
	}

	public boolean isRunning()
	{
		return mRunning;
	}

	public void stop()
	{
		mRunning = false;
	}

	/**
	 * Call once before start; starting the same Thread object a second time throws
	 * IllegalThreadStateException.
	 */
	public void init(Context context)
	{
		mPredictor = new Predictor();
		mContext = context;
		bThread = true;
		mWorkThread.start();
	}

	/**
	 * Waits for the worker to leave its loop, which happens after any picture in progress
	 * finishes, and only then releases the model so it is not freed while still in use.
	 */
	public void unInit()
	{
		bThread = false;
		mRunning = false;
		try
		{
			mWorkThread.join();
		} catch (InterruptedException e)
		{
		}
		if (mPredictor.isLoaded())
		{
			mPredictor.releaseModel();
		}
	}

	private boolean HandleImage()
	{
		Bitmap image = mImage;
		if (image != null)
		{
			Recognize(image);

			return true;
		}

		return false;
	}

	/**
	 * Reads the folder from preferences, not from the scan path. Example with 5 files and saved
	 * position 2: files 2, 3 and 4 are handled, the flag is cleared at 4, and the saved position
	 * goes back to 0. If the pass is stopped at file 2, the rest are skipped and position 2 stays
	 * saved, so the next pass starts there again.
	 */
	private boolean HandleFiles()
	{
		File folder = new File(PrefsHelper.getInstance().GetRecognizeFolders());
		File[] listOfFiles = folder.listFiles(new FilenameFilter()
		{

			@Override
			public boolean accept(File dir, String name)
			{
				name = name.toLowerCase();
				return name.endsWith(".png") || name.endsWith(".jpg");

			}
		});
		if (listOfFiles != null)
		{
			mProcessCount = listOfFiles.length;
			int startPos = PrefsHelper.getInstance().GetRecognizePos();

			for (int i = startPos; i < mProcessCount; i++)
			{
				if (!mRunning)
				{
					// continue rather than break, so the remaining indexes are passed over without
					// work.
					continue;
				}
				mProcessPos = i;
				// Saved before recognition, so an interrupted picture is retried on the next pass.
				PrefsHelper.getInstance().SetRecognizePos(i); // 保存一下，下次从这里开始处理
				UpdateUI(null, null); // 初始化一下当前处理到第几个了

				// The pass ends after this file. UpdateUI reports no progress once mRunning is false.
				if (i == mProcessCount - 1)
				{
					mRunning = false; // 最后这一个处理完也不处理了
				}

				// Each recognition needs a usage allowance of 10; when it is refused, setting the
				// count to 0 ends the loop because i is no longer below it, and the reported total
				// becomes 0.
				if (PrefsHelper.getInstance().CheckUsage(10, true))
				{
					Recognize(listOfFiles[i].getAbsolutePath());
				}
				else
				{
					mProcessCount = 0;
					UpdateUI(null, null);
				}
			}

			// Only a pass that reached the last file resets the position; a stopped or refused
			// pass keeps its saved position.
			if (mProcessPos == mProcessCount - 1) // 处理完一遍了，下次从头开始处理。
			{
				PrefsHelper.getInstance().SetRecognizePos(0);
				UpdateUI(null, null); // 处理完一遍，重新初始化一下当前处理到第几个了
			}

			return true;
		}

		return false;
	}

	// 判断是否需要重新识别
	private boolean NeedRecognize(String picPath)
	{
		// Compares the modification time stored as the record's first field with the file's
		// current time. Example: record "12345ღ..." and lastModified 12345 give false, so the
		// picture is skipped; any other time, or no record, gives true.
		File file = new File(picPath);
		List<Note> notes = DbHelper.getItem("recognize", picPath);
		if (notes.size() == 0) // 从来没识别过
		{
			return true;
		} else // 有识别记录，判断时间
		{
			return !(notes.get(0).getContent().split(sSep)[0].equals("" + file.lastModified()));
		}
	}

	private void Recognize(String picPath)
	{
		if (picPath == null)
		{
			return;
		}

		if (!NeedRecognize(picPath))
		{
			return;
		}
		// HandleResult reads mPicPath for the record's title and time, so it is set only for this
		// call and cleared afterwards.
		mPicPath = picPath;
		// decodeFile returns null for an unreadable or non-image file, which is then skipped and
		// no record is written.
		Bitmap image = BitmapFactory.decodeFile(picPath);
		if (image != null)
		{
			Recognize(image);
		}

		mPicPath = "";
	}

	private void Recognize(Bitmap image)
	{
		if (image != null)
		{
			int srcWidth = image.getWidth();
			int srcHeight = image.getHeight();
			mPredictor.setInputImage(image);
			// If the model did not load, nothing is reported; if running it fails, progress is
			// sent again without a result.
			if (mPredictor.isLoaded())
			{
				if (mPredictor.runModel())
				{
					HandleResult(mPredictor.GetResults());
				}
				else
				{
					UpdateUI(null, null);
				}
			}
		}
	}

	/**
	 * Reports nothing without a callback. Progress is reported only while running; a recognised
	 * picture always is, since it is stored (the last one comes after mRunning is cleared). The
	 * position is sent 1-based.
	 */
	private void UpdateUI(String filePath, String content)
	{
		if (mCallback != null)
		{
			if (!mRunning && filePath == null)
			{
				return;
			}
			mCallback.OnCallback(filePath, content, mProcessPos + 1, mProcessCount);
		}
	}

	private void NotifyError(int error)
	{
		if (mCallback != null)
		{
			mCallback.OnError(error);
		}
	}

	private void HandleResult(ArrayList<OcrResultModel> items)
	{
		// With no items nothing is stored, so NeedRecognize still returns true for this picture on
		// the next pass.
		if (items == null || items.size() == 0)
		{
			return;
		}
		File file = new File(mPicPath);

		// Example with two items: "TღaღpaღbღpbღP" style, that is the time T, then "a", its points
		// "pa", then "b", its points "pb", each followed by the separator.
		String content = file.lastModified() + sSep;
		for (OcrResultModel item : items)
		{
			content += item.getLabel() + sSep;
			content += item.getPointsString() + sSep;
		}

		Note note = new Note();
		note.setTitle(mPicPath);
		note.setContent(content);
		DbHelper.updateRecognize(note);
		// Consumes the same 10 units that CheckUsage required before recognition.
		PrefsHelper.getInstance().Consume(10); // 消耗一次识别
		UpdateUI(mPicPath, content);
	}

	public void setCallback(CommonCallback.RecognizeCallback callback)
	{
		mCallback = callback;
	}

	// returns date String only and text only（abc、定位信息、ab、定位信息、xyz、定位信息）
	// 拆分为 日期和识别出来的文字，并自动限制汉字个数
	public static String[] getString(String content, boolean full, int maxTextLen)
	{
		// Null content, or content without a separator, yields two empty strings. The first field
		// is read as epoch milliseconds and formatted as month and day, and a non-numeric first
		// field throws NumberFormatException. Full mode returns only the first label.
		String[] result = { "", "" };
		if (content == null)
		{
			return result;
		}
		String[] strs = content.split(sSep);
		if (strs == null || strs.length <= 1)
		{
			return result;
		}
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
		result[0] = format.format(Long.valueOf(strs[0]));

		if (full)
		{
			result[1] = strs[1];
		}
		else
		{
			String text = "";

			// split drops trailing empty strings, so "Tღaღpaღbbღpbღ" gives 5 parts, count 2 and
			// the labels "a" and "bb".
			final int count = strs.length / 2;
			for (int i = 0; i < count; i++) // 从1开始，把文字放在奇数位上，只拿奇数位的
			{
				String string = strs[1 + i * 2];

				// The length check counts the two spaces already appended: with maxTextLen 3, "a"
				// gives "a  " (3 chars), then 3 + 2 > 3, so the result is "a  ...". A value of -1
				// means no limit.
				if (maxTextLen == -1 || text.length() + string.length() <= maxTextLen || i == 0) // 只有超过限制，且不是第1个的时候，截断
				{
					text += string + "  ";
				}
				else
				{
					text += "...";
					break;
				}
			}

			result[1] = text;
		}

		return result;
	}

	public void setMode(int mode)
	{
		mScanMode = mode;
	}

	/**
	 * The worker reads this at the start of an image pass, so set it before start.
	 */
	public void setScanImage(Bitmap image)
	{
		mImage = image;
	}
}
