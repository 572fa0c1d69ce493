/*
 * Holds a named list of domain entries (name and ID pairs), and `format` turns them into a tree of
 * `DomainNode`s under a given root while copying the set's name and description onto that root.
 * Plain names become direct children of the root. Dotted names are split from the last segment
 * inward, taking two ID characters per level, and each level's node is reused if a node with that
 * key already exists. `format` works on a copy of the list while holding the root's lock.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DomainRoadSets {
    static public class DomainRoad {
        public final String Name;
        public final String ID;

        public DomainRoad(String name, String id) {
            Name = name;
            ID = id;
        }
    }

    public String mName;
    public String mDesc;
    public ArrayList<DomainRoad> domainRoads = new ArrayList<>();

    /**
     * Returns the first direct `DomainNode` child whose name equals `parentID`, or null if there
     * is none, while holding the node's lock.
     */
    private static DomainNode findParent(DomainNode node, String parentID) {
        Map<String,TSNode> map = node.mID2Children;
        synchronized (node){
            for(TSNode child : map.values()){
                if(child instanceof DomainNode){
                    DomainNode goalDN = (DomainNode) child;
                    if(parentID.equals(goalDN.getName())){
                        return goalDN;
                    }
                    if(parentID.contains(".")){
                        parentID.split(".");
                    }
                }
            }
        }
        return  null;
    }

    public final void format(DomainNode root){
        DomainNode currentNode = null;
        root.mName = mName;
        root.mDesc = mDesc;
        DomainRoadSets sets = this;
        // Iterates over a snapshot, so the field list is not read while nodes are being built.
        ArrayList<DomainRoad> list = new ArrayList<>(sets.domainRoads);
        Map<String,TSNode> rootMap = root.mID2Children;
        Map<String,DomainNode> allNodes = new HashMap<String, DomainNode>();

        synchronized (root) {
            for(int i = 0; i < list.size(); i ++){
                String canname = list.get(i).Name;
                String canid = list.get(i).ID;
                if(canid.contains("")){
                    currentNode = root;
                }
                if (canname.contains(".")) {    // 如果是子节点类型
                    // An ID of odd length cannot be split into two-character levels, so the entry
                    // is skipped.
                    if (canid.length() % 2 != 0) {
                        continue;
                    }
                    int len = canid.length();
                    DomainNode upNode = currentNode;
                    // Walks from the last name segment inward. For name x.y with ID 0102, the
                    // first pass creates y with ID 02, then the name shortens to x and len to 2.
                    // The entry x then gets the full ID 0102 under y.
                    while (canname.contains(".") && len > 2) {
                        String curname = canname.substring(canname.lastIndexOf(".") + 1, canname.length());
                        String curid = canid.substring(len - 2, canid.length());
                        // `allNodes` is keyed by the ID fragments, so a fragment already seen is
                        // reused as the parent instead of being created again.
                        if(allNodes.get(curid) != null){
                            upNode = allNodes.get(curid);
                        }else{
                            DomainNode child = new DomainNode(curname, curid);
                            child.setParent(upNode);
                            upNode.mID2Children.put(child.id(), child);
                            allNodes.put(child.id(), child);
                            upNode = child;
                        }
                        canname = canname.substring(0, canname.lastIndexOf("."));
                        len -= 2;
                    }
                    // The entry is kept only when the number of name segments equals the ID length
                    // divided by two; otherwise it is dropped.
                    if(canname.contains(".") || len != 2){
                        continue;
                    }
                    if(allNodes.get(canid) == null) {
                        DomainNode curNode = new DomainNode(canname, canid);
                        curNode.setParent(upNode);
                        upNode.mID2Children.put(curNode.id(), curNode);
                        allNodes.put(curNode.id(), curNode);
                    }
                }else{
                    // A duplicate ID is ignored, so the first entry with that ID wins.
                    if(allNodes.get(canid) == null){
                        DomainNode curNode = new DomainNode(canname, canid);
                        curNode.setParent(currentNode);
                        allNodes.put(curNode.id(), curNode);
                        rootMap.put(canid, curNode);
                    }
                }
            }
        }
    }


}
