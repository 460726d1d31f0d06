/*
 * Generated view binding: the constructor puts the R.id.rl_btm RadioGroup into rlBtmBar, failing
 * if the view is missing or of another type. unbind clears the field and throws on a second call.
 */
package com.sellalia.main._new.activity;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lz.zs.R;

public class QLMainActivityNew_ViewBinding implements Unbinder {
  private QLMainActivityNew target;

  public QLMainActivityNew_ViewBinding(QLMainActivityNew target, View source) {
    this.target = target;

    target.rlBtmBar = Utils.findRequiredViewAsType(source, R.id.rl_btm, "field 'rlBtmBar'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    QLMainActivityNew target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlBtmBar = null;
  }
}
