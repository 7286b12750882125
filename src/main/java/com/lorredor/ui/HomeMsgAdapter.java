/*
 * Backs the list of home topics. Each row shows a post's title, body, creator name and brief,
 * comment count, creator avatar and an optional picture. addData appends posts and clear empties
 * them, and both refresh the list. getView reuses rows through a holder kept in the view's tag. It
 * fills the text at once and starts asynchronous GalHttpRequest bitmap loads for the avatar and
 * the picture, each callback given the target image view and its URL.
 */
package com.lorredor.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.HomeMsgItem;
import com.lorredor.util.HomeImageCallback;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

public class HomeMsgAdapter extends BaseAdapter {
	
	private ArrayList<HomeMsgItem> datas;
	private Context mContext;
	
	public HomeMsgAdapter(Context context){
		mContext = context;
		datas = new ArrayList<HomeMsgItem>();
	}
	
	/**
	 * Appends rather than replaces, so paging adds to the rows already shown. A null list is
	 * ignored and triggers no refresh.
	 */
	public void addData(ArrayList<HomeMsgItem> itms){
		if(itms != null){
			datas.addAll(itms);
			notifyDataSetChanged();
		}
	}
	
	public void clear(){
		datas.clear();
		notifyDataSetChanged();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_msg, null);
			holder = new ViewHolder();
			holder.titleTxt = (TextView)convertView.findViewById(R.id.title_txt);
			holder.contentTxt = (TextView)convertView.findViewById(R.id.content_txt);
			holder.creatorNameTxt = (TextView)convertView.findViewById(R.id.name_txt);
			holder.brieftTxt = (TextView)convertView.findViewById(R.id.brief_txt);
			holder.commentTxt = (TextView)convertView.findViewById(R.id.comment_txt);
			holder.pictureImg = (ImageView)convertView.findViewById(R.id.picture_img);
			holder.figureImg = (ImageView)convertView.findViewById(R.id.figure_img);
			holder.commentImg = (ImageView)convertView.findViewById(R.id.comment_img);
		}
		else{
			// This holder is the one stored through setTag at the end of an earlier call for the
			// same view.
			holder = (ViewHolder)convertView.getTag();
		}
		HomeMsgItem item = datas.get(position);
		holder.titleTxt.setText(item.title);
		holder.contentTxt.setText(item.content);
		holder.creatorNameTxt.setText(item.creatorName);
		holder.brieftTxt.setText(item.creatorBrief);
		// A count of zero shows the generic comment string instead of "0". A count of 5 shows "5".
		if(item.commentNum == 0)
			holder.commentTxt.setText(R.string.comment);
		else
			holder.commentTxt.setText(""+item.commentNum);
		// The avatar background is reset before its request starts, so a reused row begins from a
		// neutral background.
		holder.figureImg.setBackgroundColor(Color.WHITE);
		// A request starts on every getView call, recycled rows included. The callback receives
		// the URL along with the image view.
		GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mContext, item.creatorImg);
		reqeust.startAsynRequestBitmap(new MyImageCallBack(holder.figureImg, item.creatorImg));
		// TextUtils.isEmpty is also true for null, so only a non-empty URL shows the picture.
		if(item.picture != null && !TextUtils.isEmpty(item.picture)){
			holder.pictureImg.setVisibility(View.VISIBLE);
			// Clears the picture to white first, so a recycled row does not keep showing its
			// previous picture while the new one loads.
			holder.pictureImg.setImageResource(R.color.white);
			GalHttpRequest reqeust1 = GalHttpRequest.requestWithURL(mContext, item.picture);
			reqeust1.startAsynRequestBitmap(new HomeImageCallback(holder.pictureImg, item.picture));
		}
		else
			holder.pictureImg.setVisibility(View.GONE);
		convertView.setTag(holder);
		return convertView;
	}
	
	private class ViewHolder{
		public TextView titleTxt;
		public TextView contentTxt;
		public TextView creatorNameTxt;
		public TextView brieftTxt;
		public TextView commentTxt;
		public ImageView figureImg;
		public ImageView pictureImg;
		public ImageView commentImg;
	}
}
