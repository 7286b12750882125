/*
 * Backs a ViewPager of topic images. setData prebuilds one inflated page per URL, and
 * instantiateItem and destroyItem only add and remove those prebuilt views. No image is fetched
 * when a page is created; the caller must call loadPicture with the page index, which tries the
 * SD-card cache file first and otherwise downloads on a new thread and sets the bitmap on the UI
 * thread. Each PictureItem's isLoading and isPictureLoad flags keep a page from being fetched
 * twice.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

public class TopicImageAdapter extends PagerAdapter{
	private Context mContext;
	private ArrayList<PictureItem> pictures;
	/**
	 * URL list from setData; null until then, which makes getCount return 0.
	 */
	private ArrayList<String> datas;
	private BitmapManager mBitmapManager;
	private HttpDownloader mDownloader;
	
	public TopicImageAdapter(Context context){
		mContext=context;
		pictures=new ArrayList<PictureItem>();
		mBitmapManager=BitmapManager.getInstance();
		mDownloader = new HttpDownloader();
	}
	
	/**
	 * data must not be null. The old PictureItems are dropped and one is appended per URL in order,
	 * so pictures.get(i) matches datas.get(i).
	 */
	public void setData(ArrayList<String> data){
		this.datas=data;
		pictures.clear();
		for(int i=0;i<data.size();i++){
			getView(i);
		}
		this.notifyDataSetChanged();
	}



	@Override
	public int getCount() {
		return datas==null?0:datas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}

	/**
	 * Removes the prebuilt view but keeps its PictureItem, so the same view and any bitmap already
	 * set return on the next instantiateItem.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(pictures.get(position).content);
	}


	@Override
	public Object instantiateItem(View container, int position) {
		PictureItem item=pictures.get(position);
		((ViewPager)container).addView(item.content);
		// The page's root view is the key object, which isViewFromObject matches by identity.
		return item.content;
	}
	
	private void getView(int position){
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_topic_image, null);
		ImageView pictureImg = (ImageView)view.findViewById(R.id.picture_img);
		final PictureItem item = new PictureItem();
		item.pictureImg=pictureImg;
		item.picturePath=datas.get(position);
		item.content=view;
		pictures.add(item);
	}
	
	public void loadPicture(int index){
		final PictureItem item=pictures.get(index);
		if(!item.isPictureLoad&&!item.isLoading){
			item.isLoading=true;
			// key is the URL's last segment including its slash, e.g. ".../pics/a.jpg" gives
			// "/a.jpg"; it serves as the memory-cache key and as the file name in the cache
			// directory.
			int id=item.picturePath.lastIndexOf("/");
			final String key=item.picturePath.substring(id, item.picturePath.length());
			final String filePath=FileManager.getSDCardPath()+"/com.lorredor.xiaoneitong/cache/images/"+key;
			item.savePath=filePath;
			// A cached file that decodes is shown at once; if it does not decode, the code falls
			// through to a fresh download.
			if(mBitmapManager.isDiskCacheExits(filePath)){
				Bitmap bitmap=mBitmapManager.loadBitmapToMemory(key, filePath, false);
				if(bitmap!=null){
					item.pictureImg.setImageBitmap(bitmap);
					return;
				}
			}
			// downFile is called on its own thread so the blocking download stays off the UI
			// thread; the watcher callbacks therefore run off it too.
			new Thread(){
				public void run() {
					mDownloader.downFile(item.picturePath, filePath, new DownloadWatcher() {



						@Override
						public void onGetLength(int length) {

							
						}



						@Override
						public void onGetBytes(int byteLength) {

							
						}



						@Override
						public void onFailed() {
							// Only isLoading is cleared, so a later loadPicture call can retry the
							// download.
							item.isLoading=false;

						}



						@Override
						public void onCompleted() {
							item.isLoading=false;
							item.isPictureLoad=true;
							// Decoded on the download thread; only setImageBitmap is posted to the
							// UI thread, which needs mContext to be an Activity.
							final Bitmap bitmap=mBitmapManager.loadBitmapToMemory(key, item.savePath, false);
							Activity activity=(Activity)mContext;
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(bitmap!=null){
										item.pictureImg.setImageBitmap(bitmap);
									}
								}
							});
						}
					});
				};
			}.start();

		}
	}
	
	private class PictureItem{
		public String picturePath;
		@SuppressWarnings("unused")
		public String savePath;
		@SuppressWarnings("unused")
		public View content;
		public ImageView pictureImg;
		public boolean isPictureLoad=false;
		public boolean isLoading=false;
	}

}
