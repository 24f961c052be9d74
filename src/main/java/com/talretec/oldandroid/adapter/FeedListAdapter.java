/*
 * Binds feed items to rows of the same layout the collection list uses, showing a screen-width
 * 16:9 cover, the item's tags and its formatted publish time. The layout's remove button is
 * collapsed and hidden on every bind.
 */
package com.talretec.oldandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.bean.FeedListItemBean;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.util.DateFormatter;
import com.talretec.oldandroid.view.HttpImageView;

import java.util.Date;
import java.util.List;

/*
 * 	"list": [
		{
			"pid": "1111",
			"pub_time": "",
			"ch": 0,
			"cw": 0,
			"cover": "", 
			"tags":[
				{
					"tid": 1,
					"name": "标签1"
				}
			]
		}
	]
 */
public class FeedListAdapter extends BaseAdapter {
	private List<FeedListItemBean> items;
	private Context context;
	private int coverWidth;

	/**
	 * Screen width is read once at construction and used as the cover width for all rows; the list
	 * is held by reference.
	 */
	public FeedListAdapter(Context context, List<FeedListItemBean> items) {
		this.context = context;
		this.items = items;
		coverWidth = ScreenUtil.getScreenWidth(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids shift if items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView;
		ViewHolder holder;
		// A new row is inflated and its ViewHolder stored in the tag only when there is nothing to
		// recycle.
		if (convertView == null) {
			itemView = LayoutInflater.from(context).inflate(R.layout.listitem_feedlist, parent, false);
			holder = new ViewHolder();
			holder.cover = (HttpImageView) itemView.findViewById(R.id.cover);
			holder.tagContainer = (ViewGroup) itemView.findViewById(R.id.tag_container);
			holder.pubTime = (TextView) itemView.findViewById(R.id.pubtime);
			holder.removeButton = (ImageView) itemView.findViewById(R.id.btn_remove);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ViewHolder) itemView.getTag();
		}

		FeedListItemBean itemBean = items.get(position);

		// Height is width times 9/16; for a 720 px width that is 405.
		int coverHeight = (int) (coverWidth * 0.5625f);
		ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
		lp.width = coverWidth;
		lp.height = coverHeight;
		holder.cover.setLayoutParams(lp);

		holder.cover.setImageUrl(itemBean.cover, RequestManager.getInstance(context).getImageLoader());

		// Tag views from the row's previous item are removed before this item's are added; with
		// null tags the container stays empty.
		holder.tagContainer.removeAllViews();
		if (itemBean.tags != null) {
			for (FeedListItemBean.Tag tag : itemBean.tags) {
				TextView textView = (TextView) LayoutInflater.from(context).inflate(
						R.layout.feedlist_tag, holder.tagContainer, false);
				textView.setText(tag.name);
				holder.tagContainer.addView(textView);
			}
		}

		// Seconds are turned into milliseconds in long arithmetic, so large pub_time values do not
		// overflow int.
		String pubTime = DateFormatter.format(new Date(itemBean.pub_time * 1000L));
		holder.pubTime.setText(pubTime);
		
		// The same LayoutParams variable is reused for the button, and the button is reset on
		// every bind, so recycled rows stay consistent.
		lp = holder.removeButton.getLayoutParams();
		lp.width = 1; // 删除button的布局宽度设置为1，防止影响其他view
		holder.removeButton.setLayoutParams(lp);
		holder.removeButton.setVisibility(View.INVISIBLE); // 预留button位置。

		return itemView;
	}

	class ViewHolder {
		public HttpImageView cover;
		public ViewGroup tagContainer;
		public TextView pubTime;
		public ImageView removeButton;
	}
}
