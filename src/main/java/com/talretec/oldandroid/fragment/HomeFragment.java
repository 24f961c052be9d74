/*
 * Shows the home screen: a pager of category tabs fetched from the server, covered by a loading
 * view until the fetch succeeds. onCreateView wires the pager and tab strip to an adapter over the
 * empty categories list and starts loadCategories. On success, the list is filled, the adapter is
 * notified and the tabs are rebound. A ShowFeedListEvent puts a feed list fragment in the
 * feedlist_panel container and asks the host to show its toolbar. Back presses and toolbar queries
 * both check whether that container holds a fragment. The search action opens a tag editor, and a
 * non-empty tag it returns opens that tag's feed list.
 */
package com.talretec.oldandroid.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.EditTagActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.TagFeedListActivity;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.CategoryBean;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.event.ShowFeedListEvent;
import com.talretec.oldandroid.listener.HomeHost;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.ui.RefreshView;
import com.talretec.oldandroid.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements HomeActivity.ToolbarVisibility, HomeActivity.BackPressHandler {
  private FrameLayout rootLayout;
  private SlidingTabLayout tabLayout;
  private ViewPager viewPager;
  private HomePagerAdapter pagerAdapter;

  private RefreshView loadingView;
  /**
   * Backing list for the pager adapter; getCount, getItem and getPageTitle all read it, so it
   * changes only before notifyDataSetChanged is called.
   */
  private List<CategoryBean> categories = new ArrayList<CategoryBean>();

  public static HomeFragment newInstance() {
    HomeFragment fragment = new HomeFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Shows progress, then queues the category tree request under this fragment's request tag;
   * called when the view is created and again from the refresh button after a failed load.
   */
  private void loadCategories() {
    loadingView.showProgress();

    ApiRequest request = new ApiRequest<CategoryBean>(ApiEndpoints.categoryTreeUrl(), CategoryBean.class,
        new ApiListener<List<CategoryBean>>(getActivity()) {
          @Override
          protected void onSuccess(String url, List<CategoryBean> beans) {
            if (beans != null) {
              for (CategoryBean bean : beans) {
                // Categories with a null or empty child list are dropped, so only parents with at
                // least one child become tabs; a null response adds nothing.
                if (bean.child == null || bean.child.isEmpty()) {
                  continue;
                }

                categories.add(bean);
              }
            }

            // The adapter is notified before the tab strip is rebound so the strip is rebuilt from
            // the new page count and titles.
            pagerAdapter.notifyDataSetChanged();
            tabLayout.setViewPager(viewPager);

            // Detaching the loading view uncovers the pager; on the error paths it stays attached
            // and switches to its refresh button.
            rootLayout.removeView(loadingView.getView());
          }

          @Override
          protected void onError(int errorCode, String errorMsg) {
            super.onError(errorCode, errorMsg);

            // Leaves the loading view covering the pager with a refresh button whose click calls
            // loadCategories again.
            loadingView.showRefresh();
          }

          @Override
          protected void onServerError(String url, ErrorMsg errorMsg) {
            super.onServerError(url, errorMsg);

            loadingView.showRefresh();
          }
        });
    RequestManager.getInstance(getActivity()).addRequest(request, getRequestTag());
  }

  // ToolbarVisibility

  @Override
  public boolean isToolbarVisible() {
    // The toolbar counts as visible exactly when a fragment occupies the feed list panel, which
    // onMessageEvent adds and handleBackPress removes.
    return getFragmentManager().findFragmentById(R.id.feedlist_panel) != null;
  }

  // BackPressHandler

  @Override
  public boolean handleBackPress() {
    Fragment feedListFragment = getFragmentManager().findFragmentById(R.id.feedlist_panel);
    if (feedListFragment != null) {
      // commitAllowingStateLoss keeps the removal from throwing if the activity state has already
      // been saved.
      getFragmentManager().beginTransaction().remove(feedListFragment).commitAllowingStateLoss();
      // If the host is not a HomeHost, the exception is printed and the back press is still
      // consumed.
      try {
        ((HomeHost) getActivity()).hideToolbar();
      } catch (ClassCastException e) {
        e.printStackTrace();
      }

      // True tells HomeActivity that closing the panel consumed the back press; false lets the
      // press fall through.
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Request code 2 matches the one passed to startActivityForResult for EditTagActivity in
      // onClick.
      case 2:
        if (resultCode == getActivity().RESULT_OK) {
          // The chosen tag arrives in the "tag" extra and is forwarded as "tag_name"; an empty tag
          // opens nothing.
          String tag = data.getStringExtra("tag");
          if (!TextUtils.isEmpty(tag)) {
            Intent intent = new Intent(getActivity(), TagFeedListActivity.class);
            intent.putExtra("tag_name", tag);
            startActivity(intent);
          }
        }

        break;
    }
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);

    switch (view.getId()) {
      case R.id.action_search:
        startActivityForResult(new Intent(getActivity(), EditTagActivity.class),
            2);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_home, container, false);
    rootLayout.findViewById(R.id.action_search).setOnClickListener(this);

    loadingView = new RefreshView(inflater, container);
    rootLayout.addView(loadingView.getView());
    loadingView.setRefreshClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadCategories();
      }
    });

    viewPager = (ViewPager) rootLayout.findViewById(R.id.pager_home);
    pagerAdapter = new HomePagerAdapter(getFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    tabLayout = (SlidingTabLayout) rootLayout.findViewById(R.id.sliding_tabs);
    tabLayout.setCustomTabView(R.layout.custom_tab, R.id.tab_text);

    tabLayout.setViewPager(viewPager);

    loadCategories();

    return rootLayout;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(ShowFeedListEvent event) {
    // The feed list is built from the event's category id and name.
    FeedListFragment feedListFragment = FeedListFragment.newInstanceByCategoryTitle(event.categoryBean.cid, event.categoryBean.name);

    // The feed list is added on top in the panel rather than replacing the pager, and state loss
    // is allowed as in handleBackPress.
    getFragmentManager().beginTransaction().add(R.id.feedlist_panel, feedListFragment).commitAllowingStateLoss();
    try {
      ((HomeHost) getActivity()).showToolbar();
    } catch (ClassCastException e) {
      e.printStackTrace();
    }
  }

  /**
   * Pages come from the categories list; while it is empty the pager has no pages.
   */
  class HomePagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    public HomePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Position indexes categories directly, so page i and tab i both show categories.get(i).
      return CategoryFragment.newInstance(categories.get(position));
    }

    @Override
    public int getCount() {
      return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return categories.get(position).name;
    }
  }
}
