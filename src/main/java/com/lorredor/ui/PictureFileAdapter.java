/*
 * Feeds a grid of chosen picture files, capped at nine. While fewer than nine are held, an extra
 * "add" cell is appended. setData and addData both resize the bound GridView through
 * computeListSize before notifying, so bindView must be called first for the height to be set.
 * Thumbnails are decoded at 240x240 through the shared BitmapManager.
 */
package com.lorredor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorredor.data.CheckedFile;
import com.lorredor.util.BitmapManager;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

/**
 * 图片选择适配器
 */
public class PictureFileAdapter extends BaseAdapter {
	private ArrayList<CheckedFile> data;
	private Context context;
	private BitmapManager bitmapManager;
	private GridView bindedGrid;

	public PictureFileAdapter(Context context) {
		this.context = context;
		bitmapManager = BitmapManager.getInstance();
		data = new ArrayList<CheckedFile>();
	}

	/**
	 * 设置数据源
	 * 
	 * @param data
	 */
	public void setData(ArrayList<CheckedFile> data) {
		this.data = data;
		computeListSize();
		notifyDataSetChanged();
	}

	/**
	 * 添加数据
	 * 
	 * @param data
	 */
	public void addData(ArrayList<CheckedFile> data) {
		if (data != null) {
			// Adding stops once the list holds nine entries. With seven held and five offered,
			// only the first two are added.
			for (int i = 0; i < data.size() && this.data.size() != 9; i++) {
				this.data.add(data.get(i));
			}
			computeListSize();
			notifyDataSetChanged();
		}

	}

	public void bindView(GridView view) {
		bindedGrid = view;
	}

	public int getDataSize() {
		return data.size();
	}

	// 重置GridView尺寸
	public void computeListSize() {
		// Without a bound grid this does nothing. Each cell is built through getView and measured
		// with an unspecified size, and the summed height plus 30 pixels becomes the grid's fixed
		// layout height.
		if (bindedGrid != null) {
			int columnSize = 4;
			int lineHeight = 0;
			int totalHeight = 0;
			int lineIndex = 0;
			for (int i = 0; i < getCount(); i++) {
				View temp = getView(i, null, bindedGrid);
				temp.measure(0, 0);
				if (lineHeight < temp.getMeasuredHeight()) {
					lineHeight = temp.getMeasuredHeight();

				}
				lineIndex = (i + 1) / columnSize;
				if (lineIndex == 0) {
					totalHeight += lineHeight;
					lineHeight = 0;
				}
			}

			totalHeight = totalHeight + 30;
			ViewGroup.LayoutParams params = bindedGrid.getLayoutParams();
			params.height = totalHeight;
			bindedGrid.setLayoutParams(params);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		if (data == null) {
			count = 0;
		} else {
			// Below nine files, one extra slot holds the add cell, so four files give five cells.
			// At nine files the add cell disappears.
			if (data.size() != 9) {
				count = data.size() + 1;
			} else {
				count = 9;
			}
		}
		return count;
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
		int size = data.size();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder viewHolder = null;
		// The add cell sits at position size. It is inflated fresh every time and returned without
		// a tag, which is why a recycled view with no tag is inflated again below instead of being
		// reused.
		if (convertView == null || (size != 9 && position == size)) {
			if (size != 9 && position == size) {
				convertView = inflater.inflate(R.layout.add_img_panel, null);
				return convertView;
			} else {
				convertView = inflater.inflate(R.layout.item_picture, null);
				viewHolder = new ViewHolder();
				viewHolder.fileImg = (ImageView) convertView
						.findViewById(R.id.picture_img);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {
				convertView = inflater.inflate(R.layout.item_picture, null);
				viewHolder = new ViewHolder();
				viewHolder.fileImg = (ImageView) convertView
						.findViewById(R.id.picture_img);
			}
		}
		CheckedFile tempData = data.get(position);
		int width = 240;
		int height = 240;
		String path = tempData.getFilePath();
		Bitmap bitmap = bitmapManager.loadBitmapToMemory(path, path, width,
				height, true);
		if (bitmap != null) {
			viewHolder.fileImg.setImageBitmap(bitmap);
		}

		convertView.setTag(viewHolder);
		return convertView;
	}

	public class ViewHolder {
		// 图片显示控件
		public ImageView fileImg;
	}

}
