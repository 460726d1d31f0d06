/*
 * Links FPS sampling to lifecycle events and turns queued low-FPS windows into lag results for an
 * activity. start and stop act only on API 16 and above, where FpsMonitor's Choreographer callback
 * can run; they also add or remove this module as a lifecycle listener. onStart and onStop call
 * them only while FPS monitoring is enabled in AgentConfig. getLagResults drains the monitor's
 * shared queue up to the activity's end and returns at most one result: the window with the lowest
 * frame count.
 */
package com.welvilio.fps;

import android.os.Build;

import com.welvilio.agent.android.comm.data.ActivityResultBean;
import com.welvilio.agent.android.comm.data.LagResultBean;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.AgentModule;
import com.welvilio.core.AgentImpl;
import com.welvilio.lifecycle.ActionRecorder;
import com.welvilio.lifecycle.LifecycleListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FpsLagModule extends AgentModule implements LifecycleListener{
	/**
	 * Sorts results by frame count in ascending order, so index 0 is the window with the fewest
	 * frames.
	 */
	private Comparator<LagResultBean> comparator = new LagComparator(this);
	public FpsLagModule(AgentImpl config){
		super(config);
	}

	/**
	 * Below API 16 nothing is started and the result is false.
	 */
	public boolean start() {		
		if(AgentConfig.getInstance().debugEnabled.get())
		{
			log.info("FpsLag started...");
		}
		
		if(Build.VERSION.SDK_INT >= 16)
		{
		    FpsMonitor.getInstance();
			FpsMonitor.startListening();
			ActionRecorder.register(this);
		}else{
			return false;
		}
		return true;
	}

	public boolean stop() {
		if(AgentConfig.getInstance().debugEnabled.get())
		{
			log.info("FpsLag stopped...");
		}
		if(Build.VERSION.SDK_INT >= 16)
		{
			ActionRecorder.unregister(this);
			// Returns FpsMonitor.stop's result. That call posts the removal to the main looper and
			// returns true before the removal runs.
			return FpsMonitor.getInstance().stop();
		}else{
			return false;
		}
	}
	

	public List<LagResultBean> getLagResults(ActivityResultBean activityBean)
	{
		List<LagResultBean> ret = new ArrayList<LagResultBean>();
		// Counting down from the starting size limits the loop to entries present now; frames the
		// main thread adds in the meantime wait for a later call.
		int sizeOfQueue = FpsMonitor.getInstance().queue.size();
		while(sizeOfQueue > 0 && !FpsMonitor.getInstance().queue.isEmpty())
		{
			FpsBean tmp = FpsMonitor.getInstance().queue.peek();
			
			// Entries earlier than the activity start produce no result but are still polled
			// below, so they are dropped.
			if(activityBean.mStartTimeUs <= tmp.occurTimeUs)
			{
				if(tmp.occurTimeUs > activityBean.mEndTimeUs)
					break;//遇到一个大于活动结束时间的时间戳则结束
				LagResultBean aLag = new LagResultBean();
				aLag.mFrameCount = tmp.fpsValue;
				// Queue times are in µs since the uptime baseline, and adding the baseline in µs
				// gives absolute uptime. For example, a 5000 ms base and 2000000 µs give 7000000
				// µs.
				aLag.mStartTime = AgentConfig.getInstance().getUptimeBase() * 1000L + tmp.occurTimeUs;
				ret.add(aLag);
			}
			
			// entries before this activity or already taken are dequeued
			FpsMonitor.getInstance().queue.poll();
			sizeOfQueue--;//下次迭代少接着检查一次
		}
		//for all the frames of this activity, only the most seriously lagged one will be returned to the caller.
		if(ret.size() > 0)
		{
			// After the ascending sort, the first entry is the lowest frame count, meaning the
			// worst lag.
			Collections.sort(ret, comparator);
			LagResultBean mostlag = ret.get(0);
			ret.clear();//clear all
			ret.add(mostlag);//add the most seriously one
		}
		return ret;
	}

	@Override
	public void onStart() {
		if(AgentConfig.getInstance().isFpsEnabled())
		{
			start();
		}
	}

	@Override
	public void onStop() {
		if(AgentConfig.getInstance().isFpsEnabled())
		{
			stop();
		}
		
	}
	
	
}
