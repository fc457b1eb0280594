/*
 * Serializable holder for a user's dev key, nickname, level and player id, with a Context kept
 * alongside but left out of serialization.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;

import java.io.Serializable;

public class HomeData implements Serializable {
    /**
     * Transient, so it is null after deserialization until setContext is called again.
     */
    private transient Context mContext;
    private String mDevKey;
    private String mNickname;
    private int mLevel;
    private String mPlayerId;

    /**
     * The level stays 0 and the player id stays null until their setters are called.
     */
    public HomeData(Context context, String dev_key, String nickname){
        mContext = context;
        mDevKey = dev_key;
        mNickname = nickname;
    }
    public Context getContext() {
        return mContext;
    }
    public void setContext(Context context) {
        this.mContext = context;
    }

    public String getDev_key() {
        return mDevKey;
    }
    public void setDevKey(String dev_key) {
        this.mDevKey = dev_key;
    }

    public String getNickname() {
        return mNickname;
    }
    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public int getLevel() {
        return mLevel;
    }
    public void setLevel(int level) {
        this.mLevel = level;
    }

    public String getPlayerId() {
        return mPlayerId;
    }
    public void setPlayerId(String gameUserId) {
        this.mPlayerId = gameUserId;
    }
}
