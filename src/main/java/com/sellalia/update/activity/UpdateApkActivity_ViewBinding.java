/*
 * Connects the activity's fields and clicks to its layout for ButterKnife. The constructor finds
 * each view by id and fails if one is absent or of the wrong type. It routes clicks on the cancel
 * and update views to cancle() and update(). It keeps those two views so unbind can later detach
 * their listeners.
 */
package com.sellalia.update.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lz.zs.R;

public class UpdateApkActivity_ViewBinding implements Unbinder {
  private UpdateApkActivity target;

  private View cancelView;
  private View updateView;

  public UpdateApkActivity_ViewBinding(final UpdateApkActivity target, View source) {
    this.target = target;

    View view;
    target.tv_progress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tv_progress'", TextView.class);
    target.tv_progress_precent = Utils.findRequiredViewAsType(source, R.id.tv_progress_precent, "field 'tv_progress_precent'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'tv_cancel' and method 'cancle'");
    target.tv_cancel = Utils.castView(view, R.id.tv_cancel, "field 'tv_cancel'", TextView.class);
    cancelView = view;
    // The debouncing listener lets a quick double tap reach the target only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancle();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_update, "field 'tv_update' and method 'update'");
    target.tv_update = Utils.castView(view, R.id.tv_update, "field 'tv_update'", TextView.class);
    updateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.update();
      }
    });
    target.ll_content = Utils.findRequiredViewAsType(source, R.id.ll_content, "field 'll_content'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    UpdateApkActivity target = this.target;
    // A second unbind throws; the target is cleared right after so the check catches it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_progress = null;
    target.tv_progress_precent = null;
    target.tv_cancel = null;
    target.tv_update = null;
    target.ll_content = null;
    target.progressBar = null;

    // Removing the listeners drops their captured reference to the activity.
    cancelView.setOnClickListener(null);
    cancelView = null;
    updateView.setOnClickListener(null);
    updateView = null;
  }
}
