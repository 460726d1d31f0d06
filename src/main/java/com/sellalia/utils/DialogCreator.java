/*
 * Builds a flyco ActionSheetDialog from a Builder whose public fields hold the settings. Builder
 * collects values through fluent setters or direct field access, build() wraps it in a
 * DialogCreator, and create() reads the fields to construct and configure the dialog. Numeric
 * fields use -1 as an unset marker, and create() calls a dialog setter only when its field differs
 * from -1, leaving the library's default otherwise. Settings shared by all flyco dialogs are
 * applied last, in applySettings.
 */
package com.sellalia.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class DialogCreator {
    
    /**
     * Held by reference, so changing Builder fields after build() but before create() changes the
     * dialog that create() produces.
     */
    private final Builder builder;
    
    public DialogCreator(Builder builder) {
        this.builder = builder;
    }
    
    public com.flyco.dialog.widget.ActionSheetDialog create() {
        com.flyco.dialog.widget.ActionSheetDialog dialog = null;
        
        // itemArray takes precedence over items, which takes precedence over adapter; contentView
        // is passed in every branch.
        if (builder.itemArray != null) {
            dialog = new com.flyco.dialog.widget.ActionSheetDialog(builder.context, builder.itemArray, builder.contentView);
        } else if (builder.items != null) {
            dialog = new com.flyco.dialog.widget.ActionSheetDialog(builder.context, builder.items, builder.contentView);
        } else if (builder.adapter != null) {
            dialog = new com.flyco.dialog.widget.ActionSheetDialog(builder.context, builder.adapter, builder.contentView);
        }
        
        // Which Builder field drives which dialog setter is fixed only by these lines;
        // titleHeight, for instance, is passed to both titleHeight and itemHeight below.
        if (builder.titleColor != -1) dialog.titleBgColor(builder.titleColor);
        if (!TextUtils.isEmpty(builder.title)) dialog.title(builder.title);
        // Title height is applied only when titleHeight is set.
        if (builder.titleHeight != -1.0f) dialog.titleHeight(builder.titleHeight);
        if (builder.textSize != -1.0f) dialog.titleTextSize_SP(builder.textSize);
        if (builder.contentColor != -1) dialog.titleTextColor(builder.contentColor);
        // Title visibility, layout animation and cancel text are set without a guard, so their
        // Builder values are always forwarded, null included.
        dialog.isTitleShow(builder.titleShow);
        if (builder.buttonColor != -1) dialog.lvBgColor(builder.buttonColor);
        if (builder.radius != -1) dialog.cornerRadius(builder.radius);
        if (builder.dividerColor != -1) dialog.dividerColor(builder.dividerColor);
        if (builder.buttonTextSize != -1.0f) dialog.dividerHeight(builder.buttonTextSize);
        if (builder.itemGravity != -1) dialog.itemPressColor(builder.itemGravity);
        if (builder.titleGravity != -1) dialog.itemTextColor(builder.titleGravity);
        // Item text size is applied only when itemTextSize is set.
        if (builder.itemTextSize != -1.0f) dialog.itemTextSize(builder.itemTextSize);
        if (builder.titleHeight != -1.0f) dialog.itemHeight(builder.titleHeight);
        dialog.layoutAnimation(builder.layoutAnimation);
        if (builder.itemHeight != -1) dialog.cancelTextColor(builder.itemHeight);
        dialog.cancelText(builder.cancelText);
        if (builder.buttonHeight != -1.0f) dialog.cancelTextSize(builder.buttonHeight);

        // Runs after the action-sheet setters, so the base animations, scales and cancel flags are
        // applied last.
        applySettings(dialog);
        
        return dialog;
    }
    
    /**
     * Takes the BaseDialog supertype. shadowRadius and shadowOffset, when set, become the width
     * and height scale.
     */
    private void applySettings(com.flyco.dialog.widget.base.BaseDialog dialog) {
        dialog.showAnim(builder.showAnim);
        dialog.dismissAnim(builder.dismissAnim);
        if (builder.shadowRadius != -1.0f) dialog.widthScale(builder.shadowRadius);
        if (builder.shadowOffset != -1.0f) dialog.heightScale(builder.shadowOffset);
        
        // Both flags default to false in Builder, so by default neither the back key nor a touch
        // outside cancels the dialog.
        dialog.setCancelable(builder.cancelable);
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
    }
    
    /**
     * Plain mutable holder whose fields are public. Only context, title, textSize and itemArray
     * have fluent setters; every other setting is assigned directly.
     */
    public static class Builder {
        
        // 基础构造参数
        public Context context;
        public String title;
        public ArrayList<com.flyco.dialog.entity.DialogMenuItem> items;
        public String[] itemArray;
        public BaseAdapter adapter;
        public View contentView;
        
        // 通用属性
        public boolean cancelable = false;
        public boolean canceledOnTouchOutside = false;
        /**
         * -1 marks an unset int or float setting, while bgColor and strokeColor default to
         * Color.TRANSPARENT instead.
         */
        public int maxHeight = -1;
        public int maxWidth = -1;
        public int radius = -1;
        public com.flyco.animation.BaseAnimatorSet showAnim;
        public com.flyco.animation.BaseAnimatorSet dismissAnim;
        public LayoutAnimationController layoutAnimation;
        
        // 标题属性
        public boolean titleShow = true;
        public int titleColor = -1;
        public float iconSize = -1.0f;
        public float titleHeight = -1.0f;
        public int titleGravity = -1;
        /**
         * Default cancel label, forwarded to cancelText on every create() call.
         */
        public String cancelText = "取消";
        
        // 内容属性
        public int contentColor = -1;
        public float textSize = -1;

        public float fontSize = -1;
        public int padding = -1;
        public int margin = -1;
        public int dividerColor = -1;
        public float lineSpacing = -1.0f;

        public float contentTextSize = -1;

        // list settings
        public float itemTextSize = -1.0f;
        public int itemHeight = -1;
        public int itemGravity = -1;
        
        // 按钮属性
        public float buttonTextSize = -1.0f;
        public int buttonColor = -1;
        public float buttonHeight = -1.0f;
        
        // 阴影属性
        public float shadowOffset = -1.0f;
        public float shadowRadius = -1.0f;

        public int bgColor = Color.TRANSPARENT;
        public int strokeColor = Color.TRANSPARENT;
        public int dividerWidth = 0;
        public int marginBottom = 0;
        public int marginTop = 0;
        public int minHeight = -1;

        
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }
        
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        /**
         * Takes an int and stores it in the float textSize, which create() passes to
         * titleTextSize_SP.
         */
        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }
        
        
        /**
         * Fills itemArray, which create() prefers over items and adapter.
         */
        public Builder setItems(String[] strings) {
            this.itemArray = strings;
            return this;
        }
        
        public DialogCreator build() {
            return new DialogCreator(this);
        }
    }
}
