/*
 * Shows the user's profile page. Avatar, nickname and email are read from stored UserInfo when the
 * view is created. Membership state, verified email and an optional custom entry come from the VIP
 * state request. loadVipState runs on view creation, whenever the fragment is shown again, and
 * after the VIP registration or email verification screens return OK; on success it caches the
 * response in vipState and refreshes the labels. The click handler reads that cached vipState to
 * decide whether the VIP, email and custom items open anything. Avatar and nickname edits arrive
 * as bus events and update their views directly.
 */
package com.talretec.oldandroid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.AuthEmailActivity;
import com.talretec.oldandroid.activity.EditAvatarActivity;
import com.talretec.oldandroid.activity.EditNicknameActivity;
import com.talretec.oldandroid.activity.FeedbackActivity;
import com.talretec.oldandroid.activity.RegisterVipActivity;
import com.talretec.oldandroid.activity.SettingActivity;
import com.talretec.oldandroid.activity.ShopActivity;
import com.talretec.oldandroid.activity.WebActivity;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.VipStateBean;
import com.talretec.oldandroid.event.EditAvatarEvent;
import com.talretec.oldandroid.event.EditNicknameEvent;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.oldandroid.view.HttpImageView;

import org.greenrobot.eventbus.Subscribe;

public class MineFragment extends BaseFragment {
  private HttpImageView avatarView;
  private TextView usernameView;
  private TextView nicknameView;
  private TextView vipStateView;
  private TextView vipTipView;
  private TextView authEmailView;
  private TextView authEmailTipView;
  /**
   * Last successful VIP state response; it is null until the first request succeeds, and the VIP,
   * email and custom item clicks read it.
   */
  private VipStateBean vipState;
  private View customItemView;
  private View authEmailItem;
  private TextView customTitleView;

  public static MineFragment newInstance() {
    MineFragment fragment = new MineFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Only onSuccess is overridden, so a failed request changes neither vipState nor the labels.
   */
  private void loadVipState() {
    ApiRequest request = new ApiRequest<VipStateBean>(ApiEndpoints.vipStateUrl(), VipStateBean.class,
        new ApiListener<VipStateBean>(getActivity()) {
          @Override
          protected void onSuccess(String url, VipStateBean data) {
            if (data != null) {
              // Cached before the views update, so the click handler acts on the same state the
              // labels show.
              vipState = data;

              // Codes 0 and 2 show the tip and are the only codes for which the VIP item opens
              // RegisterVipActivity; 1 and 3 hide the tip; any other code blanks the label and
              // hides the tip.
              if (data.vip == 0) {
                vipStateView.setText("普通用户");
                vipTipView.setVisibility(View.VISIBLE);
                vipTipView.setText("申请会员");
              } else if (data.vip == 1) {
                vipStateView.setText("永久会员");
                vipTipView.setVisibility(View.GONE);
                vipTipView.setText("");
              } else if (data.vip == 2) {
                vipStateView.setText("待审核会员");
                vipTipView.setVisibility(View.VISIBLE);
                vipTipView.setText("重新申请");
              } else if (data.vip == 3) {
                vipStateView.setText("季度会员(3个月)");
                vipTipView.setVisibility(View.GONE);
                vipTipView.setText("");
              } else {
                vipStateView.setText("");
                vipTipView.setVisibility(View.GONE);
                vipTipView.setText("");
              }

              // A non-empty verified email replaces the tip; otherwise the tip is shown, and the
              // email item then opens AuthEmailActivity.
              if (!TextUtils.isEmpty(data.auth_email)) {
                authEmailView.setText(data.auth_email);
                authEmailTipView.setVisibility(View.GONE);
              } else {
                authEmailView.setText("");
                authEmailTipView.setText("请尽快认证");
                authEmailTipView.setVisibility(View.VISIBLE);
              }

              // The custom item, hidden in onCreateView, is shown only when the response has both
              // a title and a url, so vipState is always non-null by the time that item can be
              // clicked.
              if (!TextUtils.isEmpty(data.custom_item_title) && !TextUtils.isEmpty(data.custom_item_url)) {
                customItemView.setVisibility(View.VISIBLE);
                customTitleView.setText(vipState.custom_item_title);
              }
            }
          }
        });
    RequestManager.getInstance(getActivity()).addRequest(request, getRequestTag());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Codes 10 and 11 are the VIP registration and email verification requests from onClick; a
    // successful return refetches the state so the labels reflect the change.
    if ((requestCode == 10 ||
        requestCode == 11) && resultCode == getActivity().RESULT_OK) {
      loadVipState();
    }
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);

    switch (view.getId()) {
      case R.id.item_avatar:
        startActivity(new Intent(getActivity(), EditAvatarActivity.class));
        break;
      case R.id.item_nickname:
        startActivity(new Intent(getActivity(), EditNicknameActivity.class));
        break;
      case R.id.item_vip:
        // Does nothing before vipState has loaded, or for members with codes 1 or 3.
        if (vipState != null && (vipState.vip == 0 ||
            vipState.vip == 2)) {
          startActivityForResult(new Intent(getActivity(), RegisterVipActivity.class),
              10);
        }
        break;
      case R.id.item_shop:
        startActivity(new Intent(getActivity(), ShopActivity.class));
        break;
      case R.id.item_auth_email:
        // Opens verification only when the loaded state has no verified email.
        if (vipState != null && TextUtils.isEmpty(vipState.auth_email)) {
          startActivityForResult(new Intent(getActivity(), AuthEmailActivity.class), 11);
        }
        break;
      case R.id.item_feedback:
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
        break;
      case R.id.item_help_center:
        Intent intent = new Intent(getActivity(), WebActivity.class);
        // The help page address is built by appending help.html directly to the configured website
        // URL.
        intent.putExtra("url", ServerInfo.getInstance().getWebsiteUrl() + "help.html");
        startActivity(intent);
        break;
      case R.id.item_setting:
        startActivity(new Intent(getActivity(), SettingActivity.class));
        break;
      case R.id.item_custom:
        // Reuses the intent variable declared in the help center case, since all cases of a switch
        // share one scope.
        intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("title", vipState.custom_item_title);
        intent.putExtra("url", vipState.custom_item_url);
        startActivity(intent);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mine, container, false);

    customItemView = view.findViewById(R.id.item_custom);
    // Stays hidden until loadVipState finds both a title and a url for it.
    customItemView.setVisibility(View.GONE);

    view.findViewById(R.id.item_avatar).setOnClickListener(this);
    view.findViewById(R.id.item_nickname).setOnClickListener(this);
    view.findViewById(R.id.item_vip).setOnClickListener(this);
    view.findViewById(R.id.item_shop).setOnClickListener(this);
    authEmailItem = view.findViewById(R.id.item_auth_email);
    authEmailItem.setOnClickListener(this);
    view.findViewById(R.id.item_feedback).setOnClickListener(this);
    view.findViewById(R.id.item_help_center).setOnClickListener(this);
    view.findViewById(R.id.item_setting).setOnClickListener(this);
    customItemView.setOnClickListener(this);

    customTitleView = (TextView) view.findViewById(R.id.custom_title);

    nicknameView = (TextView) view.findViewById(R.id.text_nickname);
    // Profile texts and the avatar are taken from stored user info at creation; later edits reach
    // these views through the bus handlers below.
    nicknameView.setText(UserInfo.getInstance().getNickname());

    usernameView = (TextView) view.findViewById(R.id.text_username);
    usernameView.setText(UserInfo.getInstance().getEmail());

    avatarView = (HttpImageView) view.findViewById(R.id.image_avatar);
    String avatar = UserInfo.getInstance().getAvatar();
    avatarView.setImageUrl(avatar, RequestManager.getInstance(getActivity()).getImageLoader());

    vipStateView = (TextView) view.findViewById(R.id.text_vipstate);
    vipTipView = (TextView) view.findViewById(R.id.text_vip_tip);
    authEmailView = (TextView) view.findViewById(R.id.text_auth_email);
    authEmailTipView = (TextView) view.findViewById(R.id.text_auth_email_tip);
    authEmailTipView.setVisibility(View.GONE);

    // Starts the first VIP state fetch; the VIP, email and custom views keep their layout defaults
    // until it succeeds.
    loadVipState();

    return view;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // Refetches each time the fragment is shown again, so state that changed while it was hidden
    // appears without recreating the view.
    if (!hidden) {
      loadVipState();
    }
  }

  @Subscribe
  public void onMessageEvent(EditAvatarEvent event) {
    // Loads the new avatar URL through the shared image loader, as onCreateView does for the
    // stored avatar.
    avatarView.setImageUrl(event.avatarUrl, RequestManager.getInstance(getActivity()).getImageLoader());
  }

  @Subscribe
  public void onMessageEvent(EditNicknameEvent event) {
    nicknameView.setText(event.nickname);
  }
}
