/*
 * Renders a group's member list, mixing section headers, pending applications, normal members and
 * managers, and sends approve, refuse and delete requests for those rows. getView picks each row's
 * layout from the item's relation value and attaches a MemberClickListener bound to that row's
 * item. Button taps go to allow, refuse or showDeleteDialog, and each posts the user token, group
 * id and member id. On a success flag each updates the shared members list, either changing a
 * relation or removing an item, and then notifies the list so the rows are rebuilt. Every request
 * shows the activity's progress indicator and hides it again in both the success and failure
 * callbacks.
 */
package com.lorredor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.MemberItem;
import com.lorredor.util.UserManager;
import com.lorredor.xiaoneitong.BaseActivity;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are identified by position only; getItemId returns the index, so ids shift whenever a row
 * is removed.
 */
public class MemberAdapter extends BaseAdapter {

/**
 * Both endpoints receive the same three POST fields (_token, gid, passid); REFUSE_URL serves both
 * rejecting an applicant and deleting an existing member.
 */
private static final String ALLOW_URL = "https://service.example/app/group/allowjoin";
private static final String REFUSE_URL = "https://service.example/app/group/refusejoin";
    
	private BaseActivity mActivity;
	/**
	 * Rows in display order, headers included; each item's relation value decides how getView lays
	 * it out.
	 */
	private ArrayList<MemberItem> members = new ArrayList<MemberItem>();
	/**
	 * Only matters for RELATION_MEMBER rows, where true shows the delete button.
	 */
	private boolean isOwner = false;
	private String groupId = "";

	private UserManager mUserManager;
	
	public MemberAdapter(BaseActivity activity, boolean isOwner, String groupId) {
		mActivity = activity;
		this.isOwner = isOwner;
		this.groupId = groupId;
		
		mUserManager = UserManager.getInstance(activity);
	}
	
	/**
	 * Keeps the caller's list object itself, so later removals in refuse also change the caller's
	 * list; a null argument is ignored and the current rows stay.
	 */
	public void setData(ArrayList<MemberItem> data) {
		if (data != null) {
		    members = data;
		    notifyDataSetChanged();
		}
	}
	
	public int getCount() {
		return members.size();
	}

	public Object getItem(int position) {
		return members.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once per inflated row; a recycled row gets its holder back from the
		// tag stored at the end of this method.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_member, null);
			holder.nameTxt = (TextView)convertView.findViewById(R.id.name_txt);
			holder.groupTxt = (TextView)convertView.findViewById(R.id.group_type_txt);
			holder.groupPanel = (LinearLayout)convertView.findViewById(R.id.group_panel);
			holder.memberPanel = (LinearLayout)convertView.findViewById(R.id.member_panel);
			holder.deleteBtn = (TextView)convertView.findViewById(R.id.delete_btn);
			holder.allowBtn = (TextView)convertView.findViewById(R.id.allow_btn);
			holder.refuseBtn = (TextView)convertView.findViewById(R.id.refuse_btn);
			holder.manageBtn = (TextView)convertView.findViewById(R.id.manage_btn);
			holder.divider = (TextView)convertView.findViewById(R.id.divider);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		final MemberItem item = members.get(position);
		// A fresh listener is made on every bind because recycled views would otherwise keep the
		// item of the row they last showed.
		MemberClickListener listener = new MemberClickListener(item);
		holder.allowBtn.setOnClickListener(listener);
		holder.refuseBtn.setOnClickListener(listener);
		holder.deleteBtn.setOnClickListener(listener);
		
		// Header cases only switch panels and set the label, which is enough because the hidden
		// memberPanel hides any name or button state left from an earlier binding; a relation
		// value not listed here leaves the row exactly as it was last bound.
		switch(item.relation) {
		case MemberItem.RELATION_CHECK: //有加入申请
		    holder.groupPanel.setVisibility(View.GONE);
			holder.memberPanel.setVisibility(View.VISIBLE);
			holder.nameTxt.setText(item.name);
			holder.allowBtn.setVisibility(View.VISIBLE);
			holder.refuseBtn.setVisibility(View.VISIBLE);
			holder.deleteBtn.setVisibility(View.GONE);
			holder.manageBtn.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		    break;
		case MemberItem.RELATION_TYPE_CHECK: //待审核分组
		    holder.groupPanel.setVisibility(View.VISIBLE);
			holder.memberPanel.setVisibility(View.GONE);
			holder.groupTxt.setText("待审核成员");
			holder.divider.setVisibility(View.GONE);
		    break;
		case MemberItem.RELATION_TYPE_MEMBER: //所有成员分组
		    holder.groupPanel.setVisibility(View.VISIBLE);
			holder.memberPanel.setVisibility(View.GONE);
			holder.groupTxt.setText("所有成员");
			holder.divider.setVisibility(View.GONE);
		    break;
		case MemberItem.RELATION_MEMBER: //正常成员
		    holder.groupPanel.setVisibility(View.GONE);
			holder.memberPanel.setVisibility(View.VISIBLE);
			holder.nameTxt.setText(item.name);
			holder.allowBtn.setVisibility(View.GONE);
			holder.refuseBtn.setVisibility(View.GONE);
			// Only the group owner may delete ordinary members; managers never get a delete button
			// in this adapter.
			if (isOwner) {
	            holder.deleteBtn.setVisibility(View.VISIBLE);
			}
			else {
                holder.deleteBtn.setVisibility(View.GONE);
			}
			holder.manageBtn.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		    break;
		case MemberItem.RELATION_MANAGE: //管理员
		    holder.groupPanel.setVisibility(View.GONE);
			holder.memberPanel.setVisibility(View.VISIBLE);
			holder.nameTxt.setText(item.name);
			holder.allowBtn.setVisibility(View.GONE);
			holder.refuseBtn.setVisibility(View.GONE);
			holder.deleteBtn.setVisibility(View.GONE);
			holder.manageBtn.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		    break;
		}
		
		// Set after binding as well as on first inflate, so the tag always points at the holder
		// just used.
		convertView.setTag(holder);
		return convertView;
	}
	
	private class MemberClickListener implements View.OnClickListener {

	    private MemberItem item = null;
	    public MemberClickListener(MemberItem item) {
	        this.item = item;
	    }
	    
		/**
		 * One listener serves all three buttons, so the view id decides the action.
		 */
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.delete_btn: {
					showDeleteDialog(this.item);
					break;
				}
				case R.id.allow_btn: {
					allow(this.item, "加入组员成功");
					break;
				}
				case R.id.refuse_btn: {
					refuse(this.item, "您已拒绝" + this.item.name + "加入");
					break;
				}
			}
		}
		
	}
	
	private class ViewHolder {
		public TextView nameTxt;
		public TextView groupTxt;
		public LinearLayout groupPanel;
		public LinearLayout memberPanel;
		public TextView deleteBtn;
		public TextView allowBtn;
		public TextView refuseBtn;
		public TextView manageBtn;
		public TextView divider;
	}
	
	/**
	 * Confirms before deleting; the positive button reuses refuse with the deletion success text,
	 * and the negative button only lets the dialog close.
	 */
	private void showDeleteDialog(final MemberItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("您确定要删除该成员吗");
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    refuse(item, "删除成员成功");
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		builder.show();
	}
	
	/**
	 * Posts to REFUSE_URL and, on flag 0, removes the item from members so its row disappears
	 * after notifyDataSetChanged.
	 */
	private void refuse(final MemberItem item, final String msg) {
	    mActivity.showProgress();
	    GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, REFUSE_URL);
	    request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
	    request.setPostValueForKey("gid", groupId);
	    request.setPostValueForKey("passid", item.id);
	    request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            
            public void textLoaded(String result) {
                // Dismissed first so the progress indicator closes even if the response cannot be
                // parsed.
                mActivity.dismissProgress();
                try {
	                JSONObject jsonObject = new JSONObject(result);
	                // A flag of 0 means success; any other value shows the server's msg field
	                // instead.
	                int retCode = jsonObject.getInt("flag");
	                if (retCode == 0) {
	                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
	                    // Uses the item captured when the listener was made, not a position, so
	                    // the right row is removed even if earlier rows were removed meanwhile.
	                    members.remove(item);
	                    notifyDataSetChanged();
	                } else {
	                    Toast.makeText(mActivity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
	                }
                } catch (JSONException e) {
	                e.printStackTrace();
	                Toast.makeText(mActivity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
            
            public void failed(String error) {
                mActivity.dismissProgress();
                Toast.makeText(mActivity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	/**
	 * Posts to ALLOW_URL with the same fields as refuse; on success the applicant stays in place
	 * in the list but is shown as a normal member.
	 */
	private void allow(final MemberItem item, final String msg) {
	    mActivity.showProgress();
	    GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, ALLOW_URL);
	    request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
	    request.setPostValueForKey("gid", groupId);
	    request.setPostValueForKey("passid", item.id);
	    request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            
            public void textLoaded(String result) {
                mActivity.dismissProgress();
                try {
	                JSONObject jsonObject = new JSONObject(result);
	                int retCode = jsonObject.getInt("flag");
	                if (retCode == 0) {
	                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
	                    // Changing the relation in place makes the next getView pass hide the
	                    // allow and refuse buttons and show the delete button if isOwner; the row
	                    // keeps its position, so it stays under the pending header.
	                    item.relation = MemberItem.RELATION_MEMBER;
	                    notifyDataSetChanged();
	                } else {
	                    Toast.makeText(mActivity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
	                }
                } catch (JSONException e) {
	                e.printStackTrace();
	                Toast.makeText(mActivity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
            
            public void failed(String error) {
                mActivity.dismissProgress();
                Toast.makeText(mActivity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }
        });
	}
}
