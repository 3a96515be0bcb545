package com.huawei.android.dlna.player.localplayermanager;

public class ConflictManager {

    public static final int CONFLICT_NO = 0;
    public static final int CONFLICT_DMP_DMR = 1;
    public static final int CONFLICT_DMR_DMR = 2;

    // current PlayerManager
    private LocalPlayerManager mPmr;
    // store the conflict type
    private int mConflictType = CONFLICT_NO;

    public ConflictManager() {
    }

    public int getConflictType() {
        return mConflictType;
    }

    /**
     * Work mode 1 is DMP and 2 is DMR. A DMP request never conflicts, and neither does a DMR
     * request that arrives while nothing is playing.
     */
    public int checkConflict() {
        mPmr = LocalPlayerManager.getInstance();
        int result = CONFLICT_NO;

        if (mPmr.mPlayingContext.getWorkMode() == 1
                && mPmr.mToPlayContext.getWorkMode() == 2) {
            // current DMP playback conflicts with the DMR request
            result = CONFLICT_DMP_DMR;
        } else if (mPmr.mPlayingContext.getWorkMode() == 2
                && mPmr.mToPlayContext.getWorkMode() == 2) {
            // two DMR requests conflict unless they come from the same DMC
            if (mPmr.mPlayingContext.getDmcIpAddr().equals(mPmr.mToPlayContext.getDmcIpAddr())) {
                result = CONFLICT_NO;
            } else {
                result = CONFLICT_DMR_DMR;
            }
        }
        mConflictType = result;
        return result;

    }

}
