/*
 * Shows the child categories of one CategoryBean as a grid of cover images and titles, and posts a
 * ShowFeedListEvent on the default EventBus when a cell is tapped. The bean travels through the
 * fragment arguments. newInstance stores it and onCreate reads it back. The inner adapter and the
 * click listener then both index into its child list by grid position, so that list must be set
 * before the view is created.
 */
package com.talretec.oldandroid.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.bean.CategoryBean;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.event.ShowFeedListEvent;

import org.greenrobot.eventbus.EventBus;

public class CategoryFragment extends BaseFragment {
    private CategoryBean category;

    private FrameLayout container;

    private CategoryAdapter adapter;


    public static CategoryFragment newInstance(CategoryBean category) {

        Bundle args = new Bundle();
        args.putSerializable("category_bean", category);

        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "category_bean" key that newInstance writes, and needs the arguments that
        // only newInstance sets here.
        category = (CategoryBean) getArguments().getSerializable("category_bean");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parameter named container shadows the field, so the this. prefix is what stores the
        // inflated root in the field.
        this.container = (FrameLayout) inflater.inflate(R.layout.fragment_category, container, false);

        GridView gridView = (GridView) this.container.findViewById(R.id.gridview);
        adapter = new CategoryAdapter(getActivity());
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions map one to one onto category.child, the same list the adapter
                // counts, so position picks the tapped child.
                CategoryBean categoryBean = category.child.get(position);
                EventBus.getDefault().post(new ShowFeedListEvent(categoryBean));
            }
        });

        return this.container;
    }


    /**
     * Non-static inner class that reads the enclosing fragment's category for its count, items and
     * bindings, so it only works once onCreate has set that field.
     */
    public class CategoryAdapter extends BaseAdapter {

        private Context context;
        private int screenWidth;

        public CategoryAdapter(Context context) {
            this.context = context;
            // Read once here and used to size each cover as a fraction of the screen width.
            this.screenWidth = ScreenUtil.getScreenWidth(this.context);
        }

        @Override
        public int getCount() {
            return category.child.size();
        }

        @Override
        public Object getItem(int position) {
            return CategoryFragment.this.category.child.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new cell is inflated only when no recycled view is offered. Its child views are
            // looked up once and cached in a ViewHolder stored as the tag, which the else branch
            // reads back.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.griditem_category, parent, false);
                holder = new ViewHolder();
                holder.cover = (SimpleDraweeView) convertView.findViewById(R.id.img_cover);
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);

                convertView.setTag(holder);

                ViewGroup.LayoutParams params = holder.cover.getLayoutParams();
                // Integer division runs first, then the float scale: a 1080-pixel-wide screen
                // gives 540, times 0.6, a 324-pixel cover. Recycled cells keep this height because
                // it is set only here.
                params.height = (int)(screenWidth/2 * 0.6f);

                holder.cover.setLayoutParams(params);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CategoryBean childBean = category.child.get(position);
            holder.title.setText(childBean.name);

            // The cover string is parsed as a Uri and handed to the Fresco drawee, which loads the
            // image.
            final Uri uri = Uri.parse(childBean.cover);
            holder.cover.setImageURI(uri);
            return convertView;
        }

        private class ViewHolder {
            SimpleDraweeView cover;
            TextView title;
        }

    }

}
