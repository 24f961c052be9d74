/*
 * Binds collection items to rows of the feed-list layout: each row gets a screen-width cover at a
 * 16:9 height, one tag view per tag and a formatted publish time. Its remove button forwards a tap
 * as a long click on the whole row.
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
import com.talretec.oldandroid.bean.CollectionItemBean;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.util.DateFormatter;
import com.talretec.oldandroid.view.HttpImageView;

import java.util.Date;
import java.util.List;

/*
 * 	"list": [
		{
			"clt_id": "",
			"pid": "1111",
			"pub_time": "",
			"ch": 0,
			"cw": 0,
			"ctime": 0,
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
public class CollectionAdapter extends BaseAdapter {
	private List<CollectionItemBean> items;
	private Context context;
	private int coverWidth;

	/**
	 * Cover width is read once from the screen width, so every row is the same size; the list is
	 * kept by reference, not copied.
	 */
	public CollectionAdapter(Context context, List<CollectionItemBean> items) {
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
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View itemView;
		ViewHolder holder;
		// Inflation and view lookup happen only when no recycled row is given; a recycled row
		// carries its ViewHolder in its tag.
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

		CollectionItemBean itemBean = items.get(position);
		// 0.5625 is 9/16, giving a 16:9 cover; a 1080 px width gives 607.5, truncated to 607.
		int coverHeight = (int) (coverWidth * 0.5625f);
		ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
		lp.width = coverWidth;
		lp.height = coverHeight;
		holder.cover.setLayoutParams(lp);
		holder.cover.setImageUrl(itemBean.cover, RequestManager.getInstance(context).getImageLoader());

		// Recycled rows still hold the previous item's tag views, so they are cleared first; a
		// null tag list leaves the container empty.
		holder.tagContainer.removeAllViews();
		if (itemBean.tags != null) {
			for (CollectionItemBean.Tag tag : itemBean.tags) {
				TextView textView = (TextView) LayoutInflater.from(context).inflate(
						R.layout.feedlist_tag, holder.tagContainer, false);
				textView.setText(tag.name);
				holder.tagContainer.addView(textView);
			}
		}

		// pub_time is in seconds; multiplying by 1000L in long arithmetic gives milliseconds
		// without int overflow, e.g. 1500000000 becomes 1500000000000.
		String pubTime = DateFormatter.format(new Date(itemBean.pub_time * 1000L));
		holder.pubTime.setText(pubTime);
		// The listener is set on every bind so it refers to this row; itemView is final so the
		// anonymous class can capture it.
		holder.removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// send long click event to itemview
				itemView.performLongClick();
			}
		});

		return itemView;
	}

	class ViewHolder {
		public HttpImageView cover;
		public ViewGroup tagContainer;
		public TextView pubTime;
		public ImageView removeButton;
	}
}
