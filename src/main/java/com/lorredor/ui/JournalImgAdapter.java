/*
 * Shows a list of image URLs, each scaled to screen width. The constructor loads and scales a
 * placeholder bitmap once, and each row shows it before its real image. loadPicture looks for a
 * file named after the URL's last path segment in a folder on the SD card. A cached file is
 * decoded and shown at once. Otherwise a background thread downloads it to that path and, on
 * completion, decodes it and posts it to the UI thread. The image view's tag records the URL it
 * should show, so a late download for a recycled row is dropped. The context must be an Activity
 * for that post to run.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.util.LogUtility;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

public class JournalImgAdapter extends BaseAdapter {
	
	private ArrayList<String> datas;
	private Context mContext;
	/**
	 * The placeholder, shared by every row. If scaling fails it stays as loaded, unscaled.
	 */
	private Bitmap mBitmap;
	private HttpDownloader mDownloader;
	private BitmapManager mBitmapManager;
	
	public JournalImgAdapter(Context context){
		mContext = context;
		datas = new ArrayList<String>();
		mBitmapManager = BitmapManager.getInstance();
		mDownloader = new HttpDownloader();
		getBitmap();
	}
	
	private void getBitmap(){
		mBitmap = mBitmapManager.loadBitmapToMemory("drawable_no_data", R.drawable.drawable_no_picture, mContext.getResources());
		// Keeps the aspect ratio at screen width. A 200×100 bitmap on a 1080-wide screen gets
		// height 1080/200×100 = 540.
		int height = (int) ((float)BitmapManager.screenWidth / mBitmap.getWidth() * mBitmap.getHeight());
		int width = BitmapManager.screenWidth;
		try{
			mBitmap = BitmapManager.getBitmap(width, height, mBitmap);
		}
		catch(Exception e){
			e.printStackTrace();
			LogUtility.LOGI("memory", "exception occurs");
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			LogUtility.LOGE("memory", e.toString());
			// Out of memory releases the manager's memory and tells the user with a toast. The
			// placeholder stays unscaled.
			mBitmapManager.releaseMemory();
			Toast.makeText(mContext, "内存溢出，请退出后重新打开客户端", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Replaces the whole list rather than appending to it. A null list is ignored.
	 */
	public void setData(ArrayList<String> data){
		if(data != null){
			datas = data;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_journal_img, null);
			holder.pictureImg= (ImageView)convertView.findViewById(R.id.picture_img);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		String url = datas.get(position);
		try{
			// Any exception from loading is printed, and the row keeps the placeholder.
			loadPicture(url, holder.pictureImg);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		convertView.setTag(holder);
		return convertView;
	}
	
	public void loadPicture(final String url,final ImageView image){
		// The placeholder goes in first, so a recycled view does not show the previous image while
		// this one loads. The tag marks the URL the view shows now.
		if(mBitmap != null)
			image.setImageBitmap(mBitmap);
		// The tag is compared when a download finishes, so only the URL set last is shown in this
		// view.
		image.setTag(url);
		int id = url.lastIndexOf("/");
		final String key = url.substring(id,url.length());
		final String filePath = FileManager.getSDCardPath() + "/xidian" + key;
		// use the cached file if present, otherwise download it
		if(mBitmapManager.isDiskCacheExits(filePath)){
			LogUtility.LOGI("tester", filePath);
			Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key, filePath, false);
			// If decoding or scaling fails, control falls through and the image is downloaded
			// again.
			if(bitmap != null){
				int height = (int) ((float)BitmapManager.screenWidth / bitmap.getWidth() * bitmap.getHeight());
				int width = BitmapManager.screenWidth;
				try{
					bitmap = BitmapManager.getBitmap(width, height, bitmap);
					if(bitmap != null){
						image.setImageBitmap(bitmap);
						// Returning here skips the download when the cached file can be shown.
						return;
					}
				}
				catch(Exception e){
					e.printStackTrace();
					LogUtility.LOGI("memory", "exception occurs");
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					LogUtility.LOGE("memory", e.toString());
					mBitmapManager.releaseMemory();
					Toast.makeText(mContext, "内存溢出，请退出后重新打开客户端", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The download runs off the main thread and writes to filePath, so the next call finds it
		// in the disk cache. It is shown only if the view still shows this URL.
		new Thread(){
			public void run(){
				mDownloader.downFile(url, filePath, new DownloadWatcher() {
					@Override
					public void onGetLength(int contentLength) {
					}
					@Override
					public void onGetBytes(int length) {
					}
					// A failed download does nothing, so the view keeps the placeholder.
					@Override
					public void onFailed() {
					}
					@Override
					public void onCompleted() {
						// Decoding happens on the download thread. Only the scaling and display
						// run on the UI thread.
						final Bitmap tmpBitmap = mBitmapManager.loadBitmapToMemory(key, filePath, false);
						// The cast needs mContext to be an Activity, so runOnUiThread can reach
						// the view from this thread.
						Activity activity = (Activity)mContext;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A recycled view by now carries another URL, so a late result for
								// an older URL is dropped.
								if(tmpBitmap != null && url.equals(image.getTag())){
									int height = (int) ((float)BitmapManager.screenWidth / tmpBitmap.getWidth() * tmpBitmap.getHeight());
									int width = BitmapManager.screenWidth;
									try{
										Bitmap bitmap = BitmapManager.getBitmap(width, height, tmpBitmap);
										if(bitmap != null)
											image.setImageBitmap(bitmap);
									}
									catch(Exception e){
										e.printStackTrace();
									}
									catch (OutOfMemoryError e) {
										e.printStackTrace();
										LogUtility.LOGE("memory", e.toString());
										mBitmapManager.releaseMemory();
										Toast.makeText(mContext, "内存溢出，请退出后重新打开客户端", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				});
			}
		}.start();
	}
	
	private class ViewHolder{
		public ImageView pictureImg;
	}
}
