/*
 * Pages through a list of image paths in a ViewPager, with one zoomable page per path. The
 * constructor builds every page view up front and stores them in pictures in the same order as the
 * paths, so instantiateItem and destroyItem only attach and detach views that already exist.
 * loadPicture fills one page's image. It uses the disk cache file when BitmapManager can decode
 * it; otherwise it downloads the file on a background thread and posts the view updates to the UI
 * thread. The Context must be an Activity, because the download callbacks cast it to one.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.widget.photoview.PhotoView;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

/**
 * Í¼Æ¬Ä£³ÇÒ³ÃæView
 */
public class PictureAdapter extends PagerAdapter {

	private Context mContext;
	// Í¼Æ¬Âª¾¶Êý¾Ý
	private ArrayList<String> datas;
	// ViewÊý¾Ý¼¯ºÏ
	private ArrayList<PictureItem> pictures;
	// »º´æÄ£¿é
	private BitmapManager mBitmapManager;
	// ÏÂÔØÆ÷Ä£¿é
	private HttpDownloader mDownloader;

	/**
	 * All pages are inflated eagerly, one per path. The list must not be null here, even though
	 * getCount tolerates null.
	 */
	public PictureAdapter(Context context, ArrayList<String> data) {
		mContext = context;
		datas = data;
		pictures = new ArrayList<PictureItem>();
		mBitmapManager = BitmapManager.getInstance();
		mDownloader = new HttpDownloader();

		// Ê×ÏÈÖÃÈë×î»ù´¡µÄÊý¾Ý£¨PictureItemÊý¾Ý£©
		for (int i = 0; i < data.size(); i++) {
			getView(i);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pictures.get(position).content);
	}

	@Override
	public Object instantiateItem(View container, int position) {
		PictureItem item = pictures.get(position);
		((ViewPager) container).addView(item.content);
		return item.content;
	}

	// »ñµÃÄ£Äâ»°Êý¾Ý£¨ÓëÍ¼Æ¬ÎÄ¼þµØÖ·ÎÄ¼þ²»Ò»Ñù£©
	private void getView(int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_image,
				null);
		PhotoView pictureImg = (PhotoView) view.findViewById(R.id.picture_img);
		PictureItem item = new PictureItem();
		item.pictureImg = pictureImg;
		item.idTxt = (TextView) view.findViewById(R.id.id_txt);
		item.loading = (ProgressBar) view.findViewById(R.id.loadding);
		// The page label is 1-based; for example, the third of five paths shows "3/5".
		item.idTxt.setText((position + 1) + "/" + datas.size());
		item.picturePath = datas.get(position);
		item.content = view;
		pictures.add(item);
	}

	/**
	 * ¼ÓÔØÍ¼Æ¬
	 * 
	 * @param which
	 */
	public void loadPicture(int which) {
		final PictureItem item = pictures.get(which);
		// A page whose download has finished, or is still in flight, is left alone, so repeated
		// calls start no extra download.
		if (item.isPictureLoad || item.isLoading)
			return;

		item.isLoading = true;
		item.loading.setVisibility(View.VISIBLE);
		// key is the tail of the path from its last slash, slash included. For example,
		// "dir/b.jpg" gives "/b.jpg", which names both the cache file and the in-memory bitmap
		// entry.
		int index = item.picturePath.lastIndexOf("/");
		final String key = item.picturePath
				.substring(index, item.picturePath.length());
		final String path = FileManager.getSDCardPath()
				+ "/com.lorredor.xiaoneitong/cache/images/" + key;
		item.savePath = path;

		// ´æÔÚ»º´æÖ±½Óµ÷Óà
		if (mBitmapManager.isDiskCacheExits(path)) {
			Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key, path, false);
			if (bitmap != null) {
				item.pictureImg.setImageBitmap(bitmap);
				item.loading.setVisibility(View.GONE);
				return;
			}
		}

		new Thread() {
			@Override
			public void run() {
				DownloadWatcher watcher = new DownloadWatcher() {

					@Override
					public void onGetLength(int length) {

					}

					@Override
					public void onGetBytes(int hasget) {

					}

					@Override
					public void onFailed() {
						// On failure only the spinner is hidden. isLoading is cleared, so a later
						// loadPicture call can retry the download.
						item.isLoading = false;
						Activity activity = (Activity) mContext;
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								item.loading.setVisibility(View.GONE);
							}
						});

					}

					@Override
					public void onCompleted() {
						item.isLoading = false;
						item.isPictureLoad = true;
						// The bitmap is decoded on the download thread, and only the view updates
						// are posted to the UI thread.
						final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(
								key, item.savePath, false);
						Activity activity = (Activity) mContext;
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								item.loading.setVisibility(View.GONE);
								if (bitmap != null){
									// An image narrower than the screen is scaled up to the screen
									// width, keeping its aspect ratio. With screenWidth 1080 and a
									// 540x800 bitmap, tmpHeight = 1080 / 540 * 800 = 1600.
									if (bitmap.getWidth() < BitmapManager.screenWidth) {
										int tmpHeight = (int) ((float) BitmapManager.screenWidth
												/ bitmap.getWidth() * bitmap
												.getHeight());
										Bitmap tmpBitmap = BitmapManager
												.getBitmap(
														BitmapManager.screenWidth,
														tmpHeight, bitmap);
										item.pictureImg
												.setImageBitmap(tmpBitmap);
									} else {
										item.pictureImg.setImageBitmap(bitmap);
									}
								}
							}
						});

					}
				};
				mDownloader.downFile(item.picturePath, path, watcher);

			}
		}.start();

	}

	private class PictureItem {
		// ÊÇ·ñÒÑ¾­¼ÓÔØ
		public boolean isPictureLoad = false;
		public boolean isLoading = false;
		public String picturePath;
		public String savePath;
		public PhotoView pictureImg;
		public View content;
		public TextView idTxt;
		public ProgressBar loading;
	}
}
