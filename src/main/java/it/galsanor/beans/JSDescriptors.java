/*
 * Gateway status reply extended with the list of top-level entries read from key O.
 */
package it.galsanor.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JSDescriptors extends JSStatusGateway
{
    @SerializedName("O")
    private List<JSEntry> entryList;

    public List<JSEntry> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<JSEntry> entryList) {
        this.entryList = entryList;
    }
}
