/*
 * Binds the payment page's WebView to WebViewActivity and fails if the layout lacks it; reset
 * clears the field so the view can be released.
 */
package mivalor.mivalor.userinfo;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import mivalor.mivalor.R;

public class WebViewActivity$$ViewInjector<T extends WebViewActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.webview, "field 'webView'");
  }

  @Override public void reset(T target) {
    target.webView = null;
  }
}
