/*
 * Tracks which remote UPnP devices the app controls and what each one should play, then starts
 * playback and opens the matching control screen. A process-wide singleton holds two things set
 * from the UI: a staging play list and a chosen device. creatNewRemoteControllerInfo copies both
 * into a per-device RemoteControllerInfo kept in a static map keyed by UDN. runRemoteController
 * then sends play on a background thread and opens the audio/video or photo activity.
 * destroyInstance nulls the shared map, so the methods check it for null until getInstance
 * recreates it; map reads first drop devices the MediaController no longer knows.
 */
package com.huawei.android.dlna.player.remoteplayermanager;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.dlna.app.DlnaApplication;
import com.huawei.android.dlna.base.GlobalVariables;
import com.huawei.android.dlna.ui.AudioToOtherDeviceActivity;
import com.huawei.android.dlna.ui.PhotoToOtherDeviceActivity;
import com.huawei.android.dlna.util.ListItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.controller.MediaController;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;

public class RemotePlayerManager {
    
    private Context mAppContext;
    /**
     * Shared controller used to look devices up by UDN, read their protocol info and send play
     * commands.
     */
    private MediaController mMediaController = MediaController.getInstance();
    /**
     * Copied into every RemoteControllerInfo that creatNewRemoteControllerInfo builds or updates,
     * so it must be set before that call.
     */
    private Device mChoicedPlayerFromUI;

    /**
     * Intent extra holding the UDN of the device the launched activity controls.
     */
    public static final String EXTRA_CONTROLLED_DMR_UDN = "extra_controlled_dmr_udn";
    
    /**
     * An existing entry with the same UDN is replaced; nothing is stored after destroyInstance,
     * and a null device in the info throws NullPointerException.
     */
    public void addToControlledDmrsMap(RemoteControllerInfo remoteControllerInfo){
        String dmrudn = remoteControllerInfo.getRemoteControlDMR().getUDN();
        if(dmrudn != null && mCurrentControlledDmrsMap != null){
            mCurrentControlledDmrsMap.put(dmrudn , remoteControllerInfo);
        }
    }
    
    /**
     * Returns the removed entry, or null when the UDN is null, absent, or the map has been
     * destroyed.
     */
    public RemoteControllerInfo removeFromControlledDmrsMap(String dmrUDN){
        if(dmrUDN != null && mCurrentControlledDmrsMap != null){
            return mCurrentControlledDmrsMap.remove(dmrUDN);
        }
        return null;
    }
    
    /**
     * Removes through the key-set iterator so entries can be deleted mid-loop without
     * ConcurrentModificationException; a device counts as gone once getDevice returns null for its
     * UDN.
     */
    private void removeDiedDmrsFromMap(){
        if(mCurrentControlledDmrsMap != null){
            Set<String> udns = mCurrentControlledDmrsMap.keySet();
            Iterator<String> udniter = udns.iterator();
            while(udniter.hasNext()){
                String dmrUdn = udniter.next();
                Device dev = mMediaController.getDevice(dmrUdn);
                if(dev == null){
                    udniter.remove();
                }
            }
        }
    }
    
    /**
     * Returns the live shared map, not a copy, so caller edits change controller state; it is null
     * after destroyInstance.
     */
    public HashMap<String, RemoteControllerInfo> getControlledDmrsMap(){
        removeDiedDmrsFromMap();
        return mCurrentControlledDmrsMap;
    }
    
    /**
     * dmr must be non-null, since its UDN is read whenever the map exists.
     */
    public boolean isControled(Device dmr){
        if(mCurrentControlledDmrsMap == null){
            return false;
        }
        else{
            return mCurrentControlledDmrsMap.containsKey(dmr.getUDN());
        }
    }
    
    public boolean isControled(String dmrUdn){
        if(mCurrentControlledDmrsMap == null){
            return false;
        }
        else{
            return mCurrentControlledDmrsMap.containsKey(dmrUdn);
        }
    }
    
    private static RemotePlayerManager mRemotePMR = null;
    /**
     * Created at class load and created again by getInstance after destroyInstance; an instance
     * held from before a destroy sees null here until then.
     */
    private static HashMap<String, RemoteControllerInfo> mCurrentControlledDmrsMap = new HashMap<String, RemoteControllerInfo>();
    
    public static RemotePlayerManager getInstance() {
        // The map is restored before the instance check, so a manager built after destroyInstance
        // starts with an empty map.
        if(mCurrentControlledDmrsMap == null){
            mCurrentControlledDmrsMap = new HashMap<String, RemoteControllerInfo>();
        }
        if(mRemotePMR == null){
            mRemotePMR = new RemotePlayerManager();
        }
        return mRemotePMR;
    }
    
    public static void destroyInstance(){
        if(mCurrentControlledDmrsMap != null){
            // Clearing before dropping the reference empties the map for anyone still holding it
            // from getControlledDmrsMap.
            mCurrentControlledDmrsMap.clear();
        }
        mCurrentControlledDmrsMap = null;
        mRemotePMR = null;
    }

    public RemotePlayerManager() {
        mAppContext = DlnaApplication.getDlnaApplicationContext();
        mCurrentToPlayItemList = new ArrayList<ListItemInfo>();
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach it; null leaves the
     * current list unchanged.
     */
    public void setToPlayItemsList(List<ListItemInfo> itemnodeinfolist) {
        if (itemnodeinfolist != null) {
            mCurrentToPlayItemList.clear();
            mCurrentToPlayItemList.addAll(itemnodeinfolist);
        }
    }
    
    /**
     * Returns the live staging list, not a copy.
     */
    public List<ListItemInfo> getToPlayItemsList() {
        return mCurrentToPlayItemList;
    }
    
    /**
     * Keeps items whose media type exactly equals mediaType, for example "audio", in a new list;
     * returns null when mediaType is null.
     */
    public List<ListItemInfo> getToPlayItemsList(String mediaType) {
        List<ListItemInfo> tempList = null;
        if (mCurrentToPlayItemList != null && mediaType != null) {
            tempList = new ArrayList<ListItemInfo>();
            for (int i = 0; i < mCurrentToPlayItemList.size(); i++) {
                if(mediaType.equals(mCurrentToPlayItemList.get(i).getItemMediaType())){
                    tempList.add(mCurrentToPlayItemList.get(i));
                }
            }
        }
        return tempList;
    }

    public void setChoicedPlayerFromUI(Device dmr) {
        mChoicedPlayerFromUI = dmr;
    }

    public Device getChoicedPlayerFromUI() {
        return mChoicedPlayerFromUI;
    }

    /**
     * Returns the first item whose active flag is set, or null when none is.
     */
    public ListItemInfo getCurrentPlayingItem() {
        if (mCurrentToPlayItemList != null) {
            int count = mCurrentToPlayItemList.size();
            for (int i = 0; i < count; i++){
                if(true == mCurrentToPlayItemList.get(i).getActiveFlag()){
                    return mCurrentToPlayItemList.get(i);
                }
            }
            return null;
        }
        
        return null;
    }
    
    /**
     * Example: device info "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" and an item with protocol
     * http-get, network *, format audio/mpeg and PN MP3 match on all four fields, so the method
     * returns true. The asterisk is compared literally, not as a wildcard.
     */
    public boolean isProtocolMatched(ItemNode itemNode, Device dev){
        
        String devProtocolInfo = mMediaController.getProtocolInfo(dev);
        if(devProtocolInfo == null){
            return false;
        }
        
        String[] strProtocolInfo = devProtocolInfo.split(",");
        if (strProtocolInfo.length == 0){
            return false;
        }
        // Only the top-quality resource of the item is checked; the item's other resources are
        // ignored.
        ResourceNode resNode = itemNode.getTopQualityResourceNode();
        if(resNode == null){
            return false;
        }
        String strProtocol= resNode.getProtocol();
        String strNetWork=resNode.getNetwork();
        String strContentFormat= resNode.getContentFormat();
        String strDlnaOrgPn= resNode.getDlnaOrgPn();
        
        String strAudioMp4 = "audio/mp4";
        String amrAudio = "audio/amr";

        // each entry has the form protocol:network:contentFormat:additionalInfo
        for (int i = 0; i < strProtocolInfo.length; i++) {
            String[] partOfProtocolInfo = strProtocolInfo[i].split(":");
            if (partOfProtocolInfo.length == 0) {
                continue;
            } else if (partOfProtocolInfo.length != 4) {
                continue;
            } else {
                if (partOfProtocolInfo[0].equals(strProtocol)
                        && partOfProtocolInfo[1].equals(strNetWork)) {
                    // audio/mp4 and audio/amr items skip the content-format comparison but still
                    // need protocol, network and the PN substring to match.
                    if (((partOfProtocolInfo[2].equals(strContentFormat))
                            || (strAudioMp4.equals(strContentFormat))
                            || (amrAudio.equals(strContentFormat)))
                            && partOfProtocolInfo[3].contains(strDlnaOrgPn)) {
                        return true;
                    } 
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the list is null or the map was destroyed. The active index is the last
     * flagged item, because the loop never breaks; flags [false, true, true] give 2, and no flags
     * give 0. An existing entry is updated in place, so others holding it see the new play list.
     * The device always comes from getChoicedPlayerFromUI, not from seldmrUdn, so the two must
     * agree.
     */
    public RemoteControllerInfo creatNewRemoteControllerInfo(String seldmrUdn, List<ListItemInfo> toPlayItemsList) {
        if(toPlayItemsList == null || mCurrentControlledDmrsMap == null){
            return null;
        }
        
        RemoteControllerInfo remoteControllerInfo = null;
        int currentitemnodeindex = 0;
        int Itemnodecount = toPlayItemsList.size();
        for (int i = 0; i < Itemnodecount; i++)
        {
            if(true == toPlayItemsList.get(i).getActiveFlag())
                currentitemnodeindex = i;
        }

        if(mCurrentControlledDmrsMap.containsKey(seldmrUdn)){
            mCurrentControlledDmrsMap.get(seldmrUdn).setCurrentItemNodeIndex(currentitemnodeindex);
            mCurrentControlledDmrsMap.get(seldmrUdn).setItemNodeCount(Itemnodecount);
            mCurrentControlledDmrsMap.get(seldmrUdn).setRemoteControlDMR(getChoicedPlayerFromUI());
            mCurrentControlledDmrsMap.get(seldmrUdn).setPlayListForDmr(toPlayItemsList);
            remoteControllerInfo = mCurrentControlledDmrsMap.get(seldmrUdn);
        }
        else{
            remoteControllerInfo = new RemoteControllerInfo();
            remoteControllerInfo.setCurrentItemNodeIndex(currentitemnodeindex);
            remoteControllerInfo.setItemNodeCount(Itemnodecount);
            remoteControllerInfo.setRemoteControlDMR(getChoicedPlayerFromUI());
            remoteControllerInfo.setPlayListForDmr(toPlayItemsList);
            mCurrentControlledDmrsMap.put(seldmrUdn, remoteControllerInfo);
        }
        
        return remoteControllerInfo;
        
    }

    /**
     * Null when the UDN has no entry or the map was destroyed.
     */
    public RemoteControllerInfo getRemoteControllerInfo(String seldmrUdn){
        if(mCurrentControlledDmrsMap != null){
            if(mCurrentControlledDmrsMap.containsKey(seldmrUdn)){
                return mCurrentControlledDmrsMap.get(seldmrUdn);
            }
        }
        
        return null;
    }
    
    /**
     * dmr must be non-null; its UDN is the lookup key.
     */
    public RemoteControllerInfo getRemoteControllerInfo(Device dmr){
        if(mCurrentControlledDmrsMap != null){
            if(mCurrentControlledDmrsMap.containsKey(dmr.getUDN())){
                return mCurrentControlledDmrsMap.get(dmr.getUDN());
            }
        }
        
        return null;
    }
    
    /**
     * The info's current index must be valid for its play list, and its device must be non-null.
     * Play is sent only when beam is "beamtoplayer"; other values just open the control screen.
     * Play runs asynchronously, so the activity may open before the command reaches the device.
     */
    public void runRemoteController(RemoteControllerInfo remoteconinfo, String beam) {
        
        if(remoteconinfo != null){
            int currentindex = remoteconinfo.getCurrentItemNodeIndex();
           
            ItemNode currentitemnode = remoteconinfo.getPlayListForDmr().get(currentindex).getItemNode();
            String currentitemnodemetadata = remoteconinfo.getPlayListForDmr().get(currentindex).getItemNodeMetaData();
            String currentitemnodetype = remoteconinfo.getPlayListForDmr().get(currentindex).getItemMediaType();

            if ("beamtoplayer".equals(beam)) {
                DoPlayThread doPlayThread = new DoPlayThread(remoteconinfo,
                        currentitemnode,currentitemnodemetadata);
                doPlayThread.setName("RemotePlayerManager DoPlayThread");
                doPlayThread.start();
            }

            String choiceddmr = remoteconinfo.getRemoteControlDMR().getUDN();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CONTROLLED_DMR_UDN, choiceddmr);
            if ("video".equals(currentitemnodetype)
                    || "audio".equals(currentitemnodetype)) {
                intent.setClass(mAppContext, AudioToOtherDeviceActivity.class);
                intent.putExtra("audio_or_video", currentitemnodetype);
            } else if ("image".equals(currentitemnodetype)) {
                intent.setClass(mAppContext, PhotoToOtherDeviceActivity.class);
            } else {
                // For other media types no screen opens, but a play thread may already be running.
                return;
            }
            // Launched from the current activity; starting from the application context would
            // require the new-task flag.
            GlobalVariables.getgNowActivity().startActivity(intent);
            
        }
    }

    /**
     * Runs the play command on its own thread so runRemoteController returns without waiting for
     * it.
     */
    private class DoPlayThread extends Thread {

        RemoteControllerInfo mControllerInfo;
        ItemNode mCurrentItemNode;
        String mCurrentItemNodeMetadata;

        public DoPlayThread(RemoteControllerInfo controllerInfo, ItemNode currentItemNode, String currentItemNodemetadata) {
            this.mControllerInfo = controllerInfo;
            this.mCurrentItemNode = currentItemNode;
            this.mCurrentItemNodeMetadata = currentItemNodemetadata;
        }

        @Override
        public void run() {
            super.run();
            // In CTT mode play is sent only if the device advertises a matching protocol;
            // otherwise the thread ends silently.
            if(GlobalVariables.isCTT_MODE()){
                if (isProtocolMatched(this.mCurrentItemNode, mControllerInfo.getRemoteControlDMR())) {
                    mMediaController.play(mControllerInfo.getRemoteControlDMR(), mCurrentItemNode, mCurrentItemNodeMetadata);
                } else {
                    return;
                }
            }
            else{
                mMediaController.play(mControllerInfo.getRemoteControlDMR(), this.mCurrentItemNode, mCurrentItemNodeMetadata);
            }
        }
    }
    
    /**
     * Field initializers run before the constructor body, so this null is replaced by the list the
     * constructor creates.
     */
    private List<ListItemInfo> mCurrentToPlayItemList = null;



    /**
     * An inner, non-static class, so each instance is tied to a RemotePlayerManager. It holds one
     * device's own copy of the play list and its position.
     */
    public class RemoteControllerInfo {

        private Device mRemoteControlDMR;
        private List<ListItemInfo> mPlayListForDmr;
        /**
         * Index into mPlayListForDmr of the item runRemoteController plays.
         */
        private int mCurrentItemNodeIndex;
        /**
         * Stored separately and never recomputed from mPlayListForDmr, so it reflects the size
         * passed at creation.
         */
        private int mItemNodeCount ;

        public RemoteControllerInfo(){
            mPlayListForDmr = new ArrayList<ListItemInfo>();
        }
        
        /**
         * Copies the given items into this info's own list; a null argument throws
         * NullPointerException from addAll.
         */
        public void setPlayListForDmr(List<ListItemInfo> listiteminfo) {
            mPlayListForDmr.clear();
            mPlayListForDmr.addAll(listiteminfo);
        }

        public List<ListItemInfo> getPlayListForDmr() {
            return mPlayListForDmr;
        }
        
        public void setRemoteControlDMR(Device RemoteControlDMR) {
            mRemoteControlDMR = RemoteControlDMR;
        }

        public Device getRemoteControlDMR() {
            return mRemoteControlDMR;
        }

        public void setCurrentItemNodeIndex(int itemindex) {
            mCurrentItemNodeIndex = itemindex;
        }

        public int getCurrentItemNodeIndex() {
            return mCurrentItemNodeIndex;
        }

        public void setItemNodeCount(int itemcount) {
            mItemNodeCount = itemcount;
        }

        public int getItemNodeCount() {
            return mItemNodeCount;
        }
    }
}
