package com.veltadex.moocmate.model.request;

/**
 * Body for creating a task in a room. Only the hashkey is set by code in the tree.
 */
public class CreateTaskReq {
    private String hashkey;

    public void setHashkey(String hashkey) {
        this.hashkey = hashkey;
    }
}
