/*
 * A `TSNode` for a domain, whose `id()` is the domain ID string. It keeps child nodes in the
 * inherited `mID2Children` map and locks on itself while reading or changing that map. When
 * parcelled, it writes the domain ID after the superclass data. It can page through its `PeerUnit`
 * children to query their resources, and it can adopt a batch of units.
 */
package com.melraro.client;

import android.os.Parcel;

import com.melraro.channel.MC;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DomainNode extends TSNode {

    private final String mDomainId;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeString(mDomainId);
    }

    /**
     * Reads the fields in the order `writeToParcel` writes them.
     */
    protected DomainNode(Parcel parcel) {
        super(parcel);

        mDomainId = parcel.readString();
    }

    public DomainNode(String name, String domainId){
        mDomainId = domainId;
        mName = name;
    }

    public void setParent(DomainNode parent){
        this.mParent = parent;
    }

    public DomainNode (){
        this("", "");
    }


    @Override
    public String id() {
        return mDomainId;
    }

    public int queryPUIDSets(final MC mc, int offset, int[] nums, PeerUnit[] peerUnits) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDSets(mc, this, offset, nums, peerUnits);
    }

    /**
     * `nums[0]` is the page size on entry and the number queried on return. The method skips the
     * first `offset` `PeerUnit` children, in map iteration order, and collects up to `nums[0]`
     * PUIDs. For example, with offset 2, `nums[0]` 3 and six units, it collects units 2–4 and
     * stops when i is 5, so `nums[0]` becomes 3.
     */
    public int queryPUIDRes(final MC mc, int offset, int[] nums) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int i;
        String []PUIDs = new String[nums[0]];
        i = 0;
        synchronized (this) {
            for (TSNode goal : mID2Children.values()) {
                if(!(goal instanceof PeerUnit)){
                    continue;
                }
                if(i < offset) {
                    i++;
                }else {
                    PUIDs[i++ - offset] = ((PeerUnit)goal).getPuid();
                    if(i == nums[0] + offset){
                        break;
                    }
                }
            }
        }
        // No PUID was collected, so no query is sent and 0 is returned with a count of 0.
        if(i <= offset){
            nums[0] = 0;
            return 0;
        }

        int result = MCHelper.queryPUIDRes(mc, this, PUIDs);
        // `nums[0]` is updated only when the query succeeds.
        if(result == 0){
            nums[0] = i - offset;
        }
        return result;
    }

    /**
     * Adds the entries from `offset` up to `limit - 1`, keyed by id; a unit with an id already
     * present replaces the old entry. Each added unit gets this node as its parent.
     */
    public void addAllPUs(PeerUnit[] peerUnitSets, int offset, int limit) {
        synchronized (this){
            Map<String,TSNode> map = mID2Children;
            for(; offset < limit; offset ++){
                map.put(peerUnitSets[offset].id(), peerUnitSets[offset]);
                peerUnitSets[offset].mParent = this;
            }
        }
    }
}
