/*
 * Keeps one process-wide list of Stock entries in static fields, filled by ReadCSV and read by
 * index through the static accessors. Each entry's position is set to its list index as it is
 * appended, so a position passed to ParseSina, NeedUpdate, GetStock and the rest names the same
 * entry. getStocks waits until a ReadCSV call has finished. After init registers a callback and
 * StartThread runs, a background loop calls that callback about once a minute while
 * SetSelected(true) is in effect.
 */
package com.ixnora.ttsnote.engine.web;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixnora.ttsnote.common.CommonCallback;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class StockManager {
    /**
     * Position equals index: setPosition(mStocks.size()) runs before each add. ReadCSV only
     * appends, so each extra call adds the two index entries and every CSV row again at new
     * positions.
     */
    public static ArrayList<Stock> mStocks = new ArrayList<Stock>();

    private static volatile boolean  mInit = false;
    private static boolean mFavorMode = true;
    private static CommonCallback.ICallback mCallback = null;
    private static boolean mStockthreadRun = false;
    /**
     * Set when the class loads, so the first timed callback comes no sooner than 60 s after that.
     */
    private static long    mStockPretime = System.currentTimeMillis();
    private static boolean mSelected = false;
    public int  GetCount(){
        return mStocks.size();
    }

    public static void SetFavorMode(boolean mode){
        mFavorMode = mode;
    }



    public static List<Stock> getStocks(){

        // Blocks the caller, polling every 100 ms, until ReadCSV has finished. If
        // ReadCSV fails before the end, mInit is still set and the rows read so far are returned.
        while (mInit == false)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return mStocks;
    }

    public static void init(CommonCallback.ICallback callback){
        mCallback = callback;
    }

    /**
     * Thread.start may run only once per Thread, so a second StartThread call throws
     * IllegalThreadStateException.
     */
    public static void StartThread(){
        mStockthreadRun = true;
        mStockthread.start();
    }

    public static Thread mStockthread = new Thread(new Runnable() {
        @Override
        public void run(){
            try{
                while(mStockthreadRun){
                    boolean should_wait = true;
                    long now = System.currentTimeMillis();
                    // Example: with mStockPretime at 0 and now at 60001, the gap of 60001 exceeds
                    // 60000, so the callback gets ("", 0) and this pass skips the sleep.
                    if ((now - mStockPretime) > 60*1000 && mSelected == true) {
                        mStockPretime = now;
                        should_wait = false;
                        if (mCallback != null) {
                            mCallback.OnCallback("", 0);
                        }

                    }
                    // Pending HTTP jobs: keep looping without sleeping
                    if (HttpTools.GetCount() != 0){
                        // The result is always false, so any pending job skips the sleep whatever
                        // should_wait held before.
                        should_wait = (false & should_wait);
                    }
                    if (should_wait){
                        Thread.sleep(50);
                    }

                }
            }catch (InterruptedException e){
                e.printStackTrace();
            }

        }
    });


    public static void ReadCSV(Context context)
    {
        AssetManager assetManager = context.getAssets();
        File csv = new File("stock_basic.csv");

        // The two index entries take positions 0 and 1, so CSV rows start at position 2.
        Stock stock = new Stock("000001.sh", "上证指数", "", "");
        stock.setPosition(mStocks.size());
        mStocks.add(stock);

        stock = new Stock("399001.sz", "深证成指", "", "");
        stock.setPosition(mStocks.size());
        mStocks.add(stock);

        try (InputStream csvStream = assetManager.open("stock_basic.csv");
             //传入的编码注意和你的csv文件本身的编码一致
             Scanner inReader = new Scanner(csvStream, "UTF-8")) {
            int line = 0;
            while (inReader.hasNextLine()) {
                String dataline = inReader.nextLine();
                // CSV每行按逗号切分
                String[] rowData = dataline.split(",");
                // Row 0 is the header. Each data row needs at least four fields; a shorter one
                // throws and ends the read early.
                if (line != 0)
                {
                    stock = new Stock(rowData[0],rowData[1],rowData[2],rowData[3]);

                    stock.setPosition(mStocks.size());
                    mStocks.add(stock);
                }
                line++;
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            mInit = true;
        }



    }

    /**
     * Feeds the response text to the entry at pos and returns that entry's latest value after the
     * update.
     */
    public static String ParseSina(int pos, String context){
        Stock curr = mStocks.get(pos);
        curr.UpdateDetail(context);
        return curr.getLatest();
    }

    /**
     * Like the other position accessors, this throws IndexOutOfBoundsException for a pos outside
     * 0..size-1.
     */
    public static boolean NeedUpdate(int pos){
        return mStocks.get(pos).NeedUpdate();
    }

    public static void UpdateTimestamp(int pos){
        mStocks.get(pos).UpdateTimestamp();
    }

    public static Stock GetStock(int pos){
        return mStocks.get(pos);
    }

    public static String GetStockCurrent(int pos){
        return mStocks.get(pos).getLatest();
    }

    /**
     * Linear scan that returns the index of the first exact, case-sensitive code match, or -1 when
     * none matches.
     */
    public static int GetStockPosition(String code){

        int pos = -1;
        for (Stock stock : mStocks)
        {
            pos++;
            if(stock.getCode().compareTo(code) == 0){
                return pos;
            }
        }
        return -1;
    }

    public static float GetStockRate(int pos){
        return mStocks.get(pos).getRate();
    }

    /**
     * Only while this is true does the background loop fire the minute callback.
     */
    public static void SetSelected(boolean selected){
        mSelected = selected;
    }

}
