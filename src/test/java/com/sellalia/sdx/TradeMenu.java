package com.sellalia.sdx;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lz.zs.R;
import com.lz.zs.stub.StandInSession;
import com.sellalia.main.activity.TradeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** For tests: the trade home (options tab 0, stock tab 1) of the logged-in account, one of its menu entries tapped. */
public final class TradeMenu {

    private TradeMenu() {
    }

    /** taps the menu entry of that name on the trade home and returns the screen it starts */
    public static Intent open(int tab, String name) {
        ActivityController<TradeActivity> home = Robolectric.buildActivity(TradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TradeActivity.class).putExtra("trade_index", tab)).setup();
        // An array holds the result because the lambda can only capture effectively final locals.
        final View[] entry = new View[1];
        // The menu is filled after setup, so the search repeats until the entry exists.
        StandInSession.waitFor(() -> (entry[0] = find(home.get().getWindow().getDecorView(), name)) != null);
        // Draining what the home started on its own leaves the tap's intent as the next one read.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // what the home started before the tap
        }
        entry[0].performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        // Destroying the home keeps it from running on into the next screen the test opens.
        home.pause().stop().destroy();
        return next;
    }

    /**
     * Depth-first in child order, so the first rl_item whose tv_name equals the name exactly wins.
     * With no match, the result is null.
     */
    private static View find(View view, String name) {
        if (view.getId() == R.id.rl_item && view.findViewById(R.id.tv_name) instanceof TextView
                && name.contentEquals(((TextView) view.findViewById(R.id.tv_name)).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
