/*
 * Serializable holder for one page of Activity items plus the lastListId string; toString prints
 * both.
 */
package jp.co.dalrizo.openrec.model;

import java.io.Serializable;
import java.util.List;

public class Data implements Serializable {

    /**
     * Serializing this object also serializes the list, so its elements have to be serializable
     * too.
     */
    private List<Activity> datalist;

    private String lastListId;

    public List<Activity> getDatalist() {
        return datalist;
    }

    public void setDatalist(List<Activity> datalist) {
        this.datalist = datalist;
    }

    public String getLastListId() {
        return lastListId;
    }

    public void setLastListId(String lastListId) {
        this.lastListId = lastListId;
    }

    @Override
    public String toString() {
        return "Data{" +
                "datalist=" + datalist +
                ", lastListId='" + lastListId + '\'' +
                '}';
    }
}
