/*
 * Ties access to features to points kept both in a DataStore and on the AppConnect points service.
 * The constructor runs InitAdvert, which uses CheckAdvertState to decide whether ads and points
 * are on. When they are on, it sets up AppConnect, requests the point total and awards one point
 * on the first start of a new day. Totals reported by the service arrive in getUpdatePoints and
 * are posted to the caller's Handler as MESSAGE. CheckScore and SpendScore gate features on the
 * locally stored score, and they always pass while mEnable is false.
 */
package com.Tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.LorleRix.R;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.util.Calendar;

public class Score implements UpdatePointsNotifier
{
	private Context mContext ;
	private DataStore mDS ;
	private Handler mHandler ;
	public static final int MESSAGE = 0x100 ;
	public boolean mEnable = true ;//是否启用广告功能（即相关功能需要扣除积分的功能会阻塞住）
	
	/**
	 * Payload of a MESSAGE: the currency name reported by the service and the point total.
	 */
	public class ScoreMessage
	{
		public String mCommond ;
		public int mScore = 0 ;
		
		public ScoreMessage( String tips, int score)
		{
			mCommond = tips ;
			mScore   = score ;
		}
	} ;
	
	public Score( Context context, DataStore ds, Handler handler )
	{
		mContext = context ;
		mDS = ds ;
		mHandler = handler ;
		
		InitAdvert() ;
	}	
	

    private void InitAdvert()
    {
		mEnable = CheckAdvertState() ;
		if( mEnable )
		{//如果支持广告
			// 使用您在万普官网申请到的“ID”和“pid”初始化推荐广告项，其中“pid”是为细分广告效果而定义的可选参数
			// 如果你的程序已经启动了Activity并在播放画面中调用了initAdView，就无需加入下面的这句了
			AppConnect.getInstance("YOUR_WAPS_APP_ID", "gfan", mContext);
			
			// 修改myadlist展示广告的窗口样式，请在initAdView时调用如下方法进行设置：
			AppConnect.getInstance(mContext).setAdViewClassName("com.Tools.Newest"); // 样式为在广告窗口上添加标题、关闭和返回按钮
			
			// 修改傻瓜式推荐广告的背景图片，请在加载广告前设置如下广告信息
			AppConnect.getInstance(mContext).initAdInfo();
			
            // The total arrives asynchronously through getUpdatePoints.
            AppConnect.getInstance(mContext).getPoints(this);
            
            int lastDate = mDS.GetLastDate() ;//看上次的日期是多少
            int today = GetCurrentDay() ;
            // Days come from GetCurrentDay. Because the date is stored right afterwards, the point
            // is awarded at most once per day value.
            if( today > lastDate )
            {//加分
	            if( mDS.GetAdvert() )
	            {//允许使用广告	
	                AppConnect.getInstance(mContext).awardPoints( 1, this ) ;
	            }
            }
            mDS.SetLastDate(today) ;
            mDS.EnableScore(true) ;//前面已经处理广告界面信息展示了，所以这里说支持积分功能了
		}
		else
		{
    		mDS.EnableScore(false) ;
		}
    } 	
	
	public void onResume()
	{
		if(mEnable)
		{
			AppConnect.getInstance(mContext).getPoints(this);//会使addUpdatePointsNotifier()生效
		}
	}
	
    /**
     * Opens the offers screen whether or not mEnable is set.
     */
    public void ShowOffers()
    {
    	AppConnect.getInstance(mContext).showOffers(mContext) ;
    }

	public void Finalize()
    {			
		if(mEnable)
		{
			AppConnect.getInstance(mContext).finalize() ;
		}
    }
	
    /**
     * Version names are scaled to integers, so "1.5" becomes 15000. A version newer than the
     * stored one is recorded with a check date of tomorrow and returns false, which keeps features
     * off for that day. Otherwise the method returns true only once the current day has passed the
     * stored check date.
     */
    public boolean CheckAdvertState()
    {
    	int today = GetCurrentDay() ;
    	int lastDate = mDS.GetCheckDate() ;
    	
    	float ver = Float.parseFloat( GetAppVersion() ) ;
    	int appVer = (int)(ver * 10000) ;
    	int verPrivious = mDS.GetCurrentVersion() ;
    	if( appVer > verPrivious )
    	{
    		mDS.SetCurrentVersion(appVer) ;
    		mDS.SetCheckDate(today + 1);//明天再检测
    	}
    	else
    	{
	    	if( today > lastDate )
	    	{
	    		return true ;
	    	}
    	}
    	
    	return false ;
    }
    
    public int GetCurrentDay()
    {
    	Calendar c = Calendar.getInstance() ;
		int year = c.get(Calendar.YEAR) % 100 ; //将年对100取余，以得到2位整数的年号
		int day  = c.get(Calendar.DAY_OF_YEAR) ;
		// A two-digit year y and day-of-year d give d + 365 * y; for example y = 10 and d = 5 give
		// 3655. These values are only compared, never turned back into dates.
		day += 365 * year ;
		return day ;
    }
	
    public String GetAppVersion()
    {
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info;
		try
		{
			info = manager.getPackageInfo( mContext.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// A missing package yields null instead of a version name.
			return null ;
		}
		
        return info.versionName;
    }
	
	//接口函数
    
    public int GetScore()
    {
    	return mDS.GetScore() ;
    }
    
    public void SetScore(int score)
    {
    	mDS.SetScore(score);//会发送消息
    }
    
    /**
     * Reconciles the stored score with a value from the server. Values under 30 return true with
     * no change, as do stored scores that are nonzero and at most 10 below the value. Otherwise
     * the gap is spent on the server and false is returned. For example, a value of 50 returns
     * true when 45 is stored, spends 30 when 20 is stored, and spends 50 when 0 is stored.
     */
    public boolean SyncScore(int score)
    {
    	int preScore = mDS.GetScore() ;
    	boolean finish = true ;
    	
		if( score < 30 )
		{
			return true ;
		}
		
    	if( preScore >= score -10 
    			&& preScore != 0
    		)
    	{//保证和实际的积分只差不能超过10
    		return true ;
    	}
    	
    	
    	if( preScore > 0 )
    	{//有积分可扣
    		score = score - preScore ;
    	}
    	
    	AppConnect.getInstance(mContext).spendPoints(score, this);
    	finish = false ;
    	
    	return finish ;
    }
    
    public void EnableScore(boolean enable)
    {
    	mEnable = enable ;
    }
    
    public boolean SpendScore(int score)
    {
    	if(!mEnable)
    	{
    		return true ;
    	}
    	
    	boolean finish = true ;
    	// CheckScore shows a toast and fails when the stored score is below the cost. On success
    	// the local score is lowered first, and then the same amount is spent on the server.
    	if( CheckScore(score) )
    	{
    		int cur = mDS.GetScore() ;
    		if( cur - score < 0 )
    			score = cur ;
    		
        	cur = cur - score ;
        	SetScore(cur) ;
        	
        	AppConnect.getInstance(mContext).spendPoints(score, this);
        	finish = true ;
    	}
    	else
    	{
    		finish = false ;
    	}
		return finish ;
    }
    /**
	 * 
	 * @return false为积分不足， true为积分够用
	 */
	public boolean CheckScore( int nCount )
	{
		if(!mEnable)
		{
			return true ;
		}
		
    	boolean finish = true ;
    	int nCurScore = mDS.GetScore() ;
    	
		nCurScore -= nCount ;
		// Having exactly enough points passes: a stored 5 with a cost of 5 leaves 0 and returns
		// true, while a cost of 6 shows the suggestion toast and returns false.
		if( nCurScore < 0 )
		{
			Toast.makeText( mContext, R.string.adsuggest, Toast.LENGTH_LONG).show() ;
			finish = false ;
		}
		
    	return finish ;
	}
    
	public boolean CheckScore()
	{
		if( !mEnable )
		{
			return true ;
		}
		
    	int nCurScore = mDS.GetScore() ;
    	boolean finish ;
    	
		// A stored score of zero or below counts as having no points.
		if( nCurScore > 0 )
		{
			finish = true ;
		}
		else
		{
    		finish = false ;			
		}
		
    	return finish ;
	}
	
	// 可选择实现UpdatePointsNotifier接口来获取积分数额
	@Override
    public void getUpdatePoints(String currencyName, int pointTotal)
	{
    	//处理数据
    	ScoreMessage sm = new ScoreMessage(currencyName, pointTotal) ;
    	// Posting through the Handler moves the result onto the Handler's thread, where MESSAGE
    	// carries the ScoreMessage in obj.
    	Message msg = mHandler.obtainMessage( MESSAGE, sm) ;
    	mHandler.sendMessage(msg) ;
    	
	}
	
	@Override
	public void getUpdatePointsFailed(String arg0)
	{
		
	}	
}
