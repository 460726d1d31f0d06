/*
 * Orders lag results by frame count, lowest first, so after sorting the first entry is the window
 * with the fewest frames, which is the worst lag.
 */
package com.welvilio.fps;

import com.welvilio.agent.android.comm.data.LagResultBean;

import java.util.Comparator;

final class LagComparator implements Comparator{

	LagComparator(FpsLagModule fpsLagModule) {
		
	}

	@Override
	public int compare(Object object, Object object2) {
        LagResultBean lagOne = (LagResultBean)object;
        LagResultBean lagAnother = (LagResultBean)object2;
        if(lagOne.mFrameCount > lagAnother.mFrameCount)
        	return 1;
        else if(lagOne.mFrameCount == lagAnother.mFrameCount)
        	return 0;
        else return -1;
	}

}
