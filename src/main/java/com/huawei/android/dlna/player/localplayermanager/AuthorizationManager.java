package com.huawei.android.dlna.player.localplayermanager;

import java.util.ArrayList;

import org.cybergarage.net.HostInterface;
import org.cybergarage.util.Mutex;

public class AuthorizationManager {
    /*************************************************
     * All content after this is about Authorization*
     *                                               *
     *************************************************/
    // mAuthorizationType: the type of authorization found by the last check
    // AUTHORIZATION_NO:                nothing, the user is already authorized or no DMR request
    // AUTHORIZATION_NO_DMR:            just free a dmr, nothing is playing that must give way
    // AUTHORIZATION_DMP_DMR:           current DMP playback must give way to the DMR request
    // AUTHORIZATION_DMR_DMR:           current DMR playback must give way to the DMR request
    public static final int AUTHORIZATION_NO = 0;
    public static final int AUTHORIZATION_NO_DMR = 1;
    public static final int AUTHORIZATION_DMP_DMR = 2;
    public static final int AUTHORIZATION_DMR_DMR = 3;

    /**
     * This is overwritten by every checkAuthorization call, so it always reflects the most recent
     * request.
     */
    private int mAuthorizationType = AUTHORIZATION_NO;
    //mIPAuthorized: list of ip who is authorized to playing
    private ArrayList<String> mIPAuthorized;

    //lock: for synchronized
    private Mutex lock;

    //mPmr: current PlayerManager
    private LocalPlayerManager mPmr;

    public AuthorizationManager() {
        lock = new Mutex();
        mIPAuthorized = new ArrayList<String>();
        // the local host is always authorized
        mIPAuthorized.add(HostInterface.getInterface());
    }

    private void lock() {
        lock.lock();
    }

    private void unlock() {
        lock.unlock();
    }

    public int getAuthorizationType() {
        return mAuthorizationType;
    }

    /**
     * Returns AUTHORIZATION_NO for authorized IPs and for requests that are not in DMR mode. Work
     * mode 1 is DMP and 2 is DMR, as the comments below state. This read of the list takes the
     * lock that add and clear use.
     */
    public int checkAuthorization(String userIp) {
        mPmr = LocalPlayerManager.getInstance();
        int result = AUTHORIZATION_NO;
        // user is not an authorized user
        lock();
        boolean authorized = mIPAuthorized.contains(userIp);
        unlock();
        if(!authorized) {
            // the requested playback is in DMR mode
            if (mPmr.mToPlayContext.getWorkMode() == 2) {
                // current playback is in DMP mode
                if (mPmr.mPlayingContext.getWorkMode() == 1) {
                    result = AUTHORIZATION_DMP_DMR;
                }
                // current playback is in DMR mode
                else if (mPmr.mPlayingContext.getWorkMode() == 2) {
                    result = AUTHORIZATION_DMR_DMR;
                }
                // nothing to give way, just request the DMR device
                else {
                    result = AUTHORIZATION_NO_DMR;
                }
            }
        }else{
            result = AUTHORIZATION_NO;
        }
        mAuthorizationType = result;
        return result;
    }

    /*
     *
     * add an ip which is Authorized
     */
    public void addUserAuthorized(String userIp) {
        lock();
        // Duplicates are not checked for, so repeated calls add the same IP again.
        mIPAuthorized.add(userIp);
        unlock();
    }

    /*
     *
     * remove all authorized users except the local host
     */
    public void clearAllUsers() {
        lock();
        mIPAuthorized.clear();
        //the local host stays authorized
        mIPAuthorized.add(HostInterface.getInterface());
        unlock();
    }

    public String toPrint(){
        return mIPAuthorized.toString();
    }
}
