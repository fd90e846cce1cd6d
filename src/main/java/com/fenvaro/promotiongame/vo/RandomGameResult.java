/*
 * RandomGameResult is the Gson target for a response that has a "head" status object and a "data"
 * array of Game entries. Callers read the head code and message, then take the game list.
 */
package com.fenvaro.promotiongame.vo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RandomGameResult {
    @SerializedName("head")
    private Head mHead;
    /**
     * Has no initializer, so it stays null until it is set or the JSON supplies a "data" key.
     */
    @SerializedName("data")
    private List<Game> mGameList;

    /**
     * The response status: an integer code and a message, mapped from "code" and "msg".
     */
    public static class Head {
        @SerializedName("code")
        private int mCode;
        @SerializedName("msg")
        private String mMsg;

        public Head(int code, String msg) {
            this.mCode = code;
            this.mMsg = msg;
        }

        public int getCode() {
            return mCode;
        }

        public String getMsg() {
            return mMsg;
        }

        public void setCode(int code) {
            this.mCode = code;
        }

        public void setMsg(String msg) {
            this.mMsg = msg;
        }
    }

    public List<Game> getGameList() {
        return mGameList;
    }

    public Head getHead() {
        return mHead;
    }

    public void setGameList(List<Game> gameList) {
        this.mGameList = gameList;
    }

    public void setHead(Head head) {
        this.mHead = head;
    }
}
