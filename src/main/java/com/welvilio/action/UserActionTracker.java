/*
 * Records user interactions such as clicks, selections, menu picks and named custom actions into a
 * bounded in-memory queue of ActionInfo entries. The public track methods all end in recordAction.
 * When the agent config is ready and crash trail is enabled, recordAction derives a readable
 * target from the view, an on-prefixed name from the type, the view id in hex, the view tag, and
 * the time since the current activity started. storeAction then appends the entry, dropping the
 * oldest first once the queue has grown past the configured threshold. One shared instance is
 * reached through getInstance.
 */
package com.welvilio.action;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvilio.activity.ActivityMonitor;
import com.welvilio.agent.android.util.ContextProvider;
import com.welvilio.core.AgentConfig;
import com.welvilio.logging.LogManager;
import com.welvilio.logging.Logger;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <strong>功能说明:</strong>用户操作追踪器<br>
 */
public final class UserActionTracker {

    private String pageName = null;
    /** 日志对象 */
    private Logger config = null;
    /** 事件队列 */
    private Queue<ActionInfo> pendingActions = null;

    /**
     * Reflective getTitle lookup, resolved from the first non-MenuItem object passed to
     * menuItemToView and reused on later calls.
     */
    private Method titleMethod = null;

    /**
     * Package-private, so outside this package the tracker is obtained only through getInstance;
     * the logger and the queue are set up once here.
     */
    UserActionTracker () {
        config = LogManager.getDelegate();
        pendingActions = new ConcurrentLinkedQueue<ActionInfo>();
    }

    /**
     * 获取UserActionTracker实例
     *
     * @return UserActionTracker实例
     */
    public static UserActionTracker getInstance () {
        // TrackerHolder is initialized on first access, so the tracker is created lazily, and JVM
        // class initialization runs that creation once.
        return TrackerHolder.instance;
    }

    /**
     * 跟踪列表项被点击事件
     *
     * @param view    被点击的Item对象的View
     * @param index   被点击的Item对象的index
     * @param adapter 用户传入的参数，可为空
     */
    public final void trackItemClicked (View view, int index, Object adapter) {
        trackEvent(view, index, adapter, "ItemClicked");
    }

    /**
     * Shared entry for the view-based track methods; the type string, such as ItemClicked, becomes
     * the action name suffix and the fallback target text.
     */
    private void trackEvent (View view, int index, Object adapter, String type) {
        recordAction(view, null, type);
    }

    /**
     * A non-null disPlayName is used as the action name and leaves target, tag and detail null;
     * otherwise all of these are derived from the view and the type. An exception thrown inside is
     * caught and logged, so it does not reach the caller.
     */
    private void recordAction (View view, String disPlayName, String type) {
        try {

            // Nothing is recorded until the agent config is ready and crash-trail collection is
            // switched on.
            if (!AgentConfig.getInstance().isReady() || !AgentConfig.getInstance().isCrashTrail()) {
                return;
            }

            // Time since the activity start reported by ActivityMonitor, measured on AgentConfig's
            // uptime clock.
            long duration = AgentConfig.getUptimeMs() - ActivityMonitor.getInstance().getActivityStartTime();
            // A zero or negative difference is replaced by a fixed fallback value, so stored
            // durations stay positive.
            if (duration <= 0) {
                duration = 2 * 1000 * 1000;
            }

            String target = null;
            String name = disPlayName;
            String tag = null;
            String detail = null;

            if (null == disPlayName) {

                if (view != null) {
                    // Target lookup order: the view's content description or TextView text, then
                    // the first child that has one, then the resource entry name, then the view
                    // class name.
                    target = describeView(view);
                    if (target == null) {
                        // let's try a child if possible
                        if (view != null) {
                            if (view instanceof ViewGroup) {
                                ViewGroup vg = (ViewGroup) view;
                                // Children are checked in index order and the first one with a
                                // description wins; grandchildren are not searched.
                                for (int i = 0; i < vg.getChildCount(); i++) {
                                    View child = vg.getChildAt(i);
                                    target = describeView(child);
                                    if (target != null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (target == null) {
                        // For example, an id whose entry name is submit_btn gives Resource Id:
                        // submit_btn, while a FrameLayout whose id cannot be resolved gives Touch
                        // on FrameLayout.
                        String idName = resolveResourceName(view, ContextProvider.getContext());
                        if (idName == null) {
                            idName = "Touch on " + view.getClass().getSimpleName();
                        } else {
                            idName = "Resource Id: " + idName;
                        }
                        target = idName;
                    }
                } else {
                    // With no view, as for page selection or a menu item without a title, the
                    // target is Initiate plus the type, e.g. Initiate PageSelected.
                    target = "Initiate " + type;
                }

                // Action names are the type with an on prefix, e.g. onItemClicked.
                name = "on" + type;
                // Ids are shown in hex; a view without an id (View.NO_ID, -1) shows as 0xffffffff,
                // as happens for the views built from menu items.
                detail = view == null ? null : "0x" + Integer.toHexString(view.getId());
                if (view != null) {
                    // The tag object is stored as its toString value.
                    Object tagObject = view.getTag();
                    if (tagObject != null) {
                        tag = tagObject.toString();
                    }
                }
            }
            storeAction(new ActionInfoBuilder().setTarget(target).setName(name).setTag(tag).setDetail(detail).setDuration(duration).build());
        } catch (Exception e) {
            config.error("onUserAction methoh occur an error", e);
            config.severe(e.toString());
        }
    }

    /**
     * Synchronized so that, among concurrent storeAction calls, the size check, the drop of the
     * head and the append happen together.
     */
    private synchronized void storeAction (ActionInfo info) {
        if (info != null) {
            // One entry is dropped only when the size already exceeds the threshold, so the queue
            // settles at threshold plus one: with a threshold of 10, a queue of 11 loses its head
            // and is back at 11 after the offer.
            if (pendingActions.size() > AgentConfig.getInstance().getCrashTrailThreshold()) {
                pendingActions.poll();
            }
            pendingActions.offer(info);
        }
    }

    /**
     * Returns the content description, or, for a TextView without one, its text, each cut to 50
     * characters; returns null when neither gives non-empty text.
     */
    private String describeView (View view) {
        if (view == null) {
            return null;
        }

        CharSequence description = view.getContentDescription();
        String desc = truncateText(description);
        if (desc == null && view instanceof TextView) {
            TextView componentName = (TextView) view;
            CharSequence text = componentName.getText();
            desc = truncateText(text);
        }

        return desc;
    }

    /**
     * Returns the given view's id name for display.
     *
     * @param view    the view
     * @param context the Context used to resolve ids
     * @return the resource entry name, or null
     */
    private static String resolveResourceName (View view, Context context) {
        // A null context skips the lookup, and any exception while resolving, such as for an id
        // with no resource entry, makes the method return null.
        if (view == null) {
            return null;
        }

        try {
            int id = view.getId();

            Resources resource = null;
            String name = null;

            if (context != null) {
                resource = context.getResources();
                name = resource.getResourceEntryName(id);
            }

            // A non-empty entry name is returned as is, without any id prefix.
            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            name = Integer.toHexString(id);

            if (TextUtils.isEmpty(name)) {
                return "0x" + name;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null and empty text both give null; longer text is cut to its first 50 characters, so a
     * 60-character label keeps 50.
     */
    private static String truncateText (CharSequence text) {
        if (text != null && text.length() > 0) {
            String newStr = text.toString();
            if (newStr.length() > 50) {
                newStr = newStr.substring(0, 50);
            }
            return newStr;
        }
        return null;
    }

    /**
     * 跟踪View被点击事件
     *
     * @param view    被点击View的View
     * @param adapter 用户传入的参数，可为空
     */
    public final void trackClicked (View view, Object adapter) {
        trackEvent(view, 0, adapter, "Clicked");
    }

    /**
     * 跟踪View列表项被选择事件
     *
     * @param view    被选择item的View
     * @param index   被选择item的index
     * @param adapter 用户传入的参数，可为空
     */
    public final void trackItemSelected (View view, int index, Object adapter) {
        trackEvent(view, index, adapter, "ItemSelected");
    }

    /**
     * 跟踪ViewPage页面被选择事件
     *
     * @param index   被点击item的index
     * @param adapter 用户传入的参数，可为空
     */
    public final void trackPageSelected (int index, Object adapter) {
        // No view is involved, so the target falls back to Initiate PageSelected.
        trackEvent(null, index, adapter, "PageSelected");
    }

    /**
     * 跟踪菜单项被点击事件
     *
     * @param item     点击的菜单项
     * @param listener menu的点击监听器
     */
    public final void trackMenuItemClick (Object item, Object listener) {
        // The menu item is turned into a throwaway view so that the normal view description path
        // can read its title.
        trackEvent(menuItemToView(item, ContextProvider.getContext()), -1, listener, "MenuItemClick");
    }

    /**
     * Wraps the item's title in a new View as its content description, so describeView returns the
     * title cut to 50 characters. MenuItem titles come from toString, and other objects are asked
     * through a reflective getTitle call. A null item, a null context, a missing title or any
     * exception yields null.
     */
    private View menuItemToView (Object item, Context context) {
        if (item == null || context == null) {
            return null;
        }
        try {
            String title = null;
            if (item instanceof MenuItem) {
                MenuItem menuitem = (MenuItem) item;
                title = menuitem.toString();
            } else {

                try {

                    // The lookup is done once and cached in the field, so later items are called
                    // through the method found on the first item's class.
                    if (titleMethod == null) {

                        titleMethod = item.getClass().getMethod("getTitle");

                    }

                    if (titleMethod != null) {

                        // The result is cast to CharSequence; a result of any other type raises
                        // ClassCastException, which the surrounding catch swallows.
                        CharSequence tObject = (CharSequence) titleMethod.invoke(item, null);
                        if (tObject != null) {
                            title = tObject.toString();
                        }

                    }
                } catch (Exception e) {

                }
            }

            if (title != null) {
                View view = new View(context);
                view.setContentDescription(title);
                return view;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 跟踪菜单项被点击事件
     *
     * @param item     点击的菜单项
     * @param listener menu的点击监听器
     */
    public final void trackOptionsItemSelected (Object item, Object listener) {
        trackEvent(menuItemToView(item, ContextProvider.getContext()), -1, listener, "OptionsItemSelected");
    }

    /**
     * 清除事件
     */
    public final void clearActions () {

        // Drains the queue by polling until it is empty, leaving the same queue instance in place.
        for (; !pendingActions.isEmpty(); ) {
            pendingActions.poll();
        }
    }

    /**
     * 跟踪用户自定义事件
     *
     * @param name 事件名称
     */
    @SuppressWarnings("unused")
    public final void trackAction (String name) {
        // The given name becomes the action name with no target, detail or tag; the type is not
        // used on this path because disPlayName is set.
        recordAction(null, name, null);
    }

}
