/*
 * Shows picture descriptors in a grid. A file cell shows its own thumbnail plus a check mark when
 * selected, and a directory cell shows its first child's thumbnail plus its child count. Selection
 * lives in fileCheckStates keyed by file path; callers set it through setCheckState, and getView
 * reads it. Null data gives an empty grid.
 */
package com.lorredor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorredor.data.PictureDescriptor;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.LogUtility;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片选择适配器
 */
public class PictureGridAdapter extends BaseAdapter {
	// 数据
	private ArrayList<PictureDescriptor> data;
	// 上下文环境
	private Context context;
	// 缓存模块
	private BitmapManager bitmapManager;
	// 一个Map维护每一个文件的check状态
	private HashMap<String, Boolean> fileCheckStates;

	public PictureGridAdapter(Context context) {
		this.context = context;
		bitmapManager = BitmapManager.getInstance();
		fileCheckStates = new HashMap<String, Boolean>();
	}

	/**
	 * 设置数据源
	 * 
	 * @param data
	 */
	public void setData(ArrayList<PictureDescriptor> data) {
		this.data = data;
		notifyDataSetChanged();
	}
	
	// 设置选择状态
	public void setCheckState(String fileName, boolean state) {
		// Nothing here refreshes the grid. A cell shows the new state only when it is next bound
		// through getView, for example after notifyDataSetChanged.
		fileCheckStates.put(fileName, state);
	}
	
	// 获取选择状态
	public Boolean getCheckState(String fileName) {
		// Returns null for a path that was never set, and getView treats that as unchecked.
		return fileCheckStates.get(fileName);
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.picture_descriptor, null);
			viewHolder = new ViewHolder();
			viewHolder.fileImg = (ImageView) convertView.findViewById(R.id.file_img);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.fileImg.getLayoutParams();
			// Only the height is forced, to a third of the screen width, and only when a cell is
			// first inflated; recycled cells keep that height.
			layoutParams.height = BitmapManager.screenWidth/3;
			viewHolder.fileImg.setLayoutParams(layoutParams);
			viewHolder.countTxt = (TextView) convertView.findViewById(R.id.child_count_txt);
			viewHolder.fileCheckImg = (ImageView) convertView.findViewById(R.id.file_check_img);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.descriptor = data.get(position);
		int width = 240;
		int height = 240;
		String path = null;
		if (viewHolder.descriptor.isFile()) {
			LogUtility.LOGI("devuser", "it is a file");
			path = viewHolder.descriptor.getFilePath();
			// 隐藏数目，显示选择图标
			viewHolder.countTxt.setVisibility(View.GONE);
			viewHolder.fileCheckImg.setVisibility(View.VISIBLE);
			// 设置图标显示状态
			if (getCheckState(path) != null && getCheckState(path)) {
				viewHolder.fileCheckImg.setVisibility(View.VISIBLE);
			} else {
				viewHolder.fileCheckImg.setVisibility(View.GONE);
			}
		} else {
			// 取出第一张，作为预览图
			PictureDescriptor pictureDescriptor = viewHolder.descriptor.getChilds().get(0);
			path = pictureDescriptor.getFilePath();
			LogUtility.LOGI("devuser", "it is a directory");
			// 设置目录下图片的数目显示
			viewHolder.countTxt.setText(Integer.toString(viewHolder.descriptor.getChildCount()));
			// 隐藏图标
			viewHolder.fileCheckImg.setVisibility(View.GONE);
			// 显示数目
			viewHolder.countTxt.setVisibility(View.VISIBLE);
		}
		// File thumbnails and directory previews both load at 240x240, with the path serving as
		// both cache key and file path.
		Bitmap bitmap = bitmapManager.loadBitmapToMemory(path, path, width,
				height);
		if (bitmap != null) {
			viewHolder.fileImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}

		convertView.setTag(viewHolder);
		return convertView;
	}

	public class ViewHolder {
		// 图片显示控件
		public ImageView fileImg;
		public PictureDescriptor descriptor;
		// 选择状态
		public boolean isChecked = false;
		// 选择图标
		public ImageView fileCheckImg;
		// 数目显示，仅对于文件夹才出现
		public TextView countTxt;
	}

}
