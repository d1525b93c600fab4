/*
 * Binds the user info screen's views to a UserInfoFragment and wires its click handlers. inject
 * looks up each id in the source and fails if a required view is absent. Where the field has a
 * specific view type, it casts the view to that type. It then attaches a debouncing listener that
 * forwards clicks to the matching fragment method. The three block views get only listeners, so no
 * field keeps them. reset nulls every field that inject set, so the views can be released once the
 * fragment's view is gone.
 */
package mivalor.mivalor.userinfo;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.R;

public class UserInfoFragment$$ViewInjector<T extends UserInfoFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_info_email, "field 'mEmailText'");
    target.mEmailText = finder.castView(view, R.id.user_info_email, "field 'mEmailText'");
    view = finder.findRequiredView(source, R.id.user_info_name, "field 'mNameText'");
    target.mNameText = finder.castView(view, R.id.user_info_name, "field 'mNameText'");
    // The share view is stored as a plain View, so it needs no cast; its clicks go to
    // shareWithFriends.
    view = finder.findRequiredView(source, R.id.user_info_share, "field 'mShare' and method 'shareWithFriends'");
    target.mShare = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has run its
    // re-enabling post, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.shareWithFriends();
      }
    });
    view = finder.findRequiredView(source, R.id.user_info_logout, "field 'mLogout' and method 'logout'");
    target.mLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.logout();
      }
    });
    view = finder.findRequiredView(source, R.id.user_info_push_text_extra, "field 'mStatusText'");
    target.mStatusText = finder.castView(view, R.id.user_info_push_text_extra, "field 'mStatusText'");
    view = finder.findRequiredView(source, R.id.user_info_push_text_extra_4, "field 'mVersion'");
    target.mVersion = finder.castView(view, R.id.user_info_push_text_extra_4, "field 'mVersion'");
    view = finder.findRequiredView(source, R.id.user_info_scroll_view, "field 'mRoot'");
    target.mRoot = finder.castView(view, R.id.user_info_scroll_view, "field 'mRoot'");
    view = finder.findRequiredView(source, R.id.user_info_block_1, "method 'goToMembership'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goToMembership();
      }
    });
    view = finder.findRequiredView(source, R.id.user_info_block_5, "method 'onTermsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTermsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.user_info_block_6, "method 'onConditionsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onConditionsClick();
      }
    });
  }

  /**
   * Clears only the fields; the listeners stay on the views, which are dropped along with the
   * fragment's view.
   */
  @Override public void reset(T target) {
    target.mEmailText = null;
    target.mNameText = null;
    target.mShare = null;
    target.mLogout = null;
    target.mStatusText = null;
    target.mVersion = null;
    target.mRoot = null;
  }
}
