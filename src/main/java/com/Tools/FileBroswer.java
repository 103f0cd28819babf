/*
 * Lets the user browse folders under a fixed SD-card root and pick an image file. fill rebuilds
 * the static list mList from a directory listing, and FileAdapter draws that list, asking
 * AsyncImageLoader for thumbnails of image rows. The click listener moves mPath up or down one
 * folder and refills the list, or finishes the activity when an image is chosen. onCreate must
 * create and attach the adapter before the first fill, and onDestroy releases the loader's
 * resources.
 */
package com.Tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.LorleRix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBroswer extends Activity
{
	/**
	 * Root of browsing; it ends with '/' so entry names can be appended straight onto it.
	 */
	private static final String SDPATH = "/mnt/sdcard/" ;
	/**
	 * Folder currently listed. It is kept ending in '/' so that mPath + name forms a full path, as
	 * in "/mnt/sdcard/" + "DCIM" + "/".
	 */
	private String mPath = SDPATH ; 
	private String mPrePath = SDPATH ;
	private ListView mListView = null ;
	private FileAdapter mAdapter ;
	private ImageLoadTask mLoadTask = null ;
	Activity mActivity ;
	private AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader();
	LayoutInflater mInflater ;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.funclist);
        
        mActivity = this ;
        mListView = (ListView) findViewById(R.id.FuncListView) ;
        
        mInflater = getLayoutInflater() ;
		
        // fill ends with mAdapter.notifyDataSetChanged(), so the adapter has to exist before fill
        // is first called below.
        mAdapter = new FileAdapter() ;
        mListView.setAdapter(mAdapter) ;
		mListView.setOnItemClickListener(new FileListOnItemClickListener()) ;
        
        File[] files = new File(mPath).listFiles() ;
        
        // listFiles returns null when the root is missing or is not a readable folder; the browser
        // then shows a toast and closes.
        if( files == null )
        {
        	Toast.makeText(this, R.string.sdnotfound, Toast.LENGTH_LONG).show() ;
        	this.finish() ;
        }
        else
        {
	        fill(files) ;
        }
    }
    
    @Override
    public void onDestroy()
    {//当Activity消亡的时候释放图片加载函数里所占的全部资源
                 
    	mAsyncImageLoader.Release() ;             
        super.onDestroy();      
    }      

    private void fillWithRoot()
    {
        fill(new File(SDPATH).listFiles()) ;
    }
    
    /**
     * Static, so a single list is shared by every instance; fill clears and refills it, and the
     * adapter reads it by position.
     */
    static ArrayList<Record> mList = new ArrayList<Record>() ;
    private void fill(File[] files)
    {
    	mList.clear() ;
    	
    	// Index 0 is always the ".." entry, which the click listener treats as "go up".
    	Record record = new Record() ;
    	record.mFunc = ".." ;
		record.mPicID = R.drawable.folder ;
        mList.add(record) ;
    	
    	// A null listing leaves the ".." row as the only entry.
    	if( files == null )
    	{
    		files = new File[0] ;
    	}
    	
    	for( File file : files )
    	{
        	boolean directory = file.isDirectory() ;
        	
        	// Non-folders are kept only when CheckPicType accepts their extension.
        	if( !directory )
        	{//如果不是文件夹，但判断其文件类型
        		if( !CheckPicType(file.getPath()) )
        		{//不是图文件，则不显示了
        			continue ;
        		}
        	}
        	
        	// Names starting with '.' are skipped, both hidden folders and hidden images.
        	char name1 = file.getName().charAt(0) ;
        	char name0 = '.' ;
        	if( name1 == name0)
        	{//在Linux下，以点‘.’开头的文件不显示
        		continue ;
        	}
        	
        	record = new Record() ;
            // The folder icon id also serves as the marker getView uses to skip thumbnails.
            if(directory)
            {
            	record.mPicID = R.drawable.folder ;
            }
            else
            {
            	record.mPicID = R.drawable.file_image ;
            }
            record.mFunc = file.getName() ;
            mList.add(record) ;
    	}
    	
    	// Sorting only the sublist from index 1 keeps ".." at the top. String.compareTo is
    	// case-sensitive, so "Zoo" sorts before "apple", and folders and images are mixed
    	// together.
    	Collections.sort( mList.subList(1, mList.size()), new Comparator<Record>()
        {  
    		public int compare( Record file0, Record file1 )  
    		{  
    			return file0.mFunc.compareTo( file1.mFunc ) ;  
    		}  
        }) ;
        
        mAdapter.notifyDataSetChanged() ;
    }
    
    private boolean CheckPicType( String pathFile )
    {
    	// Lower-casing first makes "PHOTO.JPG" match ".jpg"; only the five listed suffixes are
    	// accepted.
    	pathFile = pathFile.toLowerCase() ;
		
    	if( pathFile.endsWith(".jpeg")
    			|| pathFile.endsWith(".jpg") 
    			|| pathFile.endsWith(".gif") 
    			|| pathFile.endsWith(".png") 
    			|| pathFile.endsWith(".bmp"))
    	{
    		return true ;
    	}
    	
    	return false ;
    }
    
    class FileAdapter extends BaseAdapter
    {
    	class ViewHolder
        {
            TextView FileView;
            ImageView PictureView;
        }
    	
    	public int getCount()
    	{
    		return mList.size() ;
    	}

		public Object getItem(int position)
		{
			return mList.get(position) ;
		}

		public long getItemId(int position)
		{
			return position ;
		}

		public View getView( final int position, View view, ViewGroup parent )
		{
			// A new row is inflated on each call and the recycled view is not used, so each
			// ViewHolder and its callback belong to one row only.
			final ViewHolder vh = new ViewHolder();
	        View v = mInflater.inflate(R.layout.file_row, null);
	        vh.FileView = (TextView) v.findViewById(R.id.FuncView);
	        vh.PictureView = (ImageView) v.findViewById(R.id.Picture);
	        v.setTag(vh);
	        
	        Record record = mList.get(position) ;
            vh.FileView.setText(record.mFunc) ;
            
            
            // Any non-folder row is an image, and its full path is the current folder plus its
            // name.
            if( record.mPicID != R.drawable.folder )
            {//文件夹不显示缩略图
            //显示缩略图
                String imageUrl = mPath + record.mFunc ;
        		
            	// loadBitmap returns a bitmap it already holds, or null; in the null case it later
            	// hands the loaded bitmap to imageLoaded, which sets it on this row's ImageView.
            	Bitmap cachedImage = mAsyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback()
            	{
        			public void imageLoaded(Bitmap imageDrawable,String imageUrl)
        			{
        				vh.PictureView.setImageBitmap(imageDrawable);
        			}
            	}, position);
        		
            	if( cachedImage != null )
            	{
            		vh.PictureView.setImageBitmap(cachedImage);
            		return v ;
            	}
            }
            
            // Folders get the folder icon. Images without a ready bitmap show the generic image
            // icon until the callback replaces it.
            vh.PictureView.setImageDrawable(getResources().getDrawable(record.mPicID)) ;
    		
			return v ;
		}
    }
    
    class FileListOnItemClickListener implements AdapterView.OnItemClickListener
    {
    	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
	            long arg3)
	    {
						
			// At the root, ".." cannot go any higher, so the click only shows a toast.
			if( position == 0 )
			{
				if( mPath.equals(SDPATH) )
				{//返回最前端
					Toast.makeText(mActivity, R.string.visitrootfail, Toast.LENGTH_LONG).show() ;
			    	return ;
				}
			}
			
			// Searching for '/' from length - 2 skips the trailing slash, so the cut falls on the
			// slash just before the last folder name.
			if( position == 0 )
		    	{//返回上一层目录
		    		// The last folder is removed: "/mnt/sdcard/DCIM/" becomes "/mnt/sdcard/".
		    		mPath = mPath.substring(0, mPath.lastIndexOf('/', mPath.length() - 2) + 1) ;
			    	File f = new File(mPath) ;
			        fill(f.listFiles()) ;
		    	}
			else if( position != 0 )
		    	{//进入了下一层目录，或是查看了某个图片
				Record record = new Record();
				String func = mList.get(position).mFunc;
				File f = new File( mPath + func ) ;
			    
		        // The list is refilled from the child folder, and then mPath gains the folder name
		        // plus a trailing '/'.
		        if(f.isDirectory())
		        {
		            fill(f.listFiles());
		            mPrePath = "" + mPath;
		            mPath += (func + "/") ;
		        }
		        else
		        {
		        	String PicPath = mPath + func ;
		        	// An accepted image ends the activity; any other file only shows a toast.
		        	if( CheckPicType(PicPath) )
		        	{
		        		FileBroswer.this.finish();
			        }
		        	else
		        	{
		        		Toast.makeText(mActivity, R.string.invalidtype, Toast.LENGTH_LONG).show() ;
		        	}
		        }
			}
		}       	
    };
}
