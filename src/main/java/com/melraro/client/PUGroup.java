/*
 * Models a tree node for a group of peer units, addressed by a group index and an optional node
 * index inside that group. Each of its two query methods first trims the child map under this
 * object's lock. It then passes the group to MCHelper with a range of 0 to Integer.MAX_VALUE and
 * returns the int MCHelper gives back.
 */
package com.melraro.client;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PUGroup extends TSNode {

    protected int mIndex;
    protected int mNodeIndex;
    protected String mRefreshInterval;
    protected String mRefreshTime;

    public PUGroup() {
    }

    public boolean isPUGroupNode(){
        // A zero mNodeIndex marks a plain group; any other value marks a node inside group mIndex.
        return mNodeIndex != 0;
    }

    public int getIndex(){
        return mNodeIndex == 0? mIndex : mNodeIndex;
    }

    @Override
    public String id() {
        // Example: mIndex 3 and mNodeIndex 5 give "3-5"; with mNodeIndex 0 the result is just "3".
        if(isPUGroupNode()){
            return String.format("%d-%d", mIndex, mNodeIndex);
        }
        return String.valueOf(mIndex);
    }

    public int queryPUGroupNode(MC mc)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException {

        // Locks this object while iterating mID2Children; the first entry is checked and removed
        // when it is a PUGroup.
        synchronized (this){
            Iterator<Map.Entry<String, TSNode>> it =  mID2Children.entrySet().iterator();
            if(it.hasNext()) {
                TSNode node = it.next().getValue();
                if(node instanceof PUGroup){
                    it.remove();
                }
            }
        }

        return MCHelper.queryPUGroupNode(mc, this,0, Integer.MAX_VALUE);
    }

    public int queryPUGroupRes(MC mc)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException {

        // Same step as in queryPUGroupNode, except the first entry is removed when it is an
        // InputVideo.
        synchronized (this){
            Iterator<Map.Entry<String, TSNode>> it =  mID2Children.entrySet().iterator();
            if(it.hasNext()) {
                TSNode node = it.next().getValue();
                if(node instanceof InputVideo){
                    it.remove();
                }
            }
        }

        return MCHelper.queryPUGroupResource(mc, this,0, Integer.MAX_VALUE);
    }


}
