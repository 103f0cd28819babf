/*
 * Loads the stock list and queues one HTTP job for a settings URL. The job's callback splits the
 * reply into key=value lines and stores the values of reward, status, payment and miniversionCode
 * in PrefsHelper. Other keys are ignored. getSettings always returns an empty string.
 */
package com.ixnora.ttsnote.engine.web;

import android.content.Context;

import com.ixnora.ttsnote.common.CommonCallback;
import com.ixnora.ttsnote.engine.PrefsHelper;

import java.io.IOException;
import java.net.URL;

public class WebSettings {


	public WebSettings(){
	}
	
	public String getSettings(Context context){
String url = "https://www.settings-host.example/ttsnote/settings";
		
		try {
			StockManager stock = new StockManager();

			// ReadCSV is static, so this call appends to the shared list, and each getSettings
			// call adds the entries again.
			stock.ReadCSV(context);


			HttpTools.AddJob(0, new URL(url).toString(),-1,-1,
					new CommonCallback.ICallback() {
				@Override
				public void OnCallback(String result,int index) {
					String splitStr = "";
					// CRLF is used if it appears anywhere in the reply, else LF;
					// "reward=5\r\nstatus=1" splits into "reward=5" and "status=1".
					if(result.contains("\r\n")){
						splitStr = "\r\n";
					}else{
						splitStr = "\n";
					}
					String[] strs = result.split(splitStr);
					for(String str : strs){
						// "a=b=c" stores only "b". A line with a known key but no "=" has no
						// datas[1] and throws.
						String[] datas = str.split("=");
						if(datas[0].compareTo("reward") == 0){
							PrefsHelper.getInstance().SetReward(datas[1]);
						}else if(datas[0].compareTo("status") == 0){
							PrefsHelper.getInstance().SetStatus(datas[1]);
						}else if(datas[0].compareTo("payment") == 0){
							PrefsHelper.getInstance().SetPayment(datas[1]);
						}else if(datas[0].compareTo("miniversionCode") == 0) {
							PrefsHelper.getInstance().SetminiversionCode(datas[1]);
						}
					}
				}
			});
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
