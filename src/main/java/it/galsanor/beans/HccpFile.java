package it.galsanor.beans;

import android.content.Context;

import it.galsanor.managers.HaccpManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * HACCP records as a table: the column headers and the rows of cells.
 */
public class HccpFile {

    private List<String> headers = new ArrayList<>();

    private List<String[]> rows = new ArrayList<>();

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public void setRows(List<String[]> rows) {
        this.rows = rows;
    }

    /**
     * The descriptor of each header, read from the saved descriptors file, in header order; null
     * where a header names no descriptor.
     */
    public List<JSEntry> getColumnsDescriptors(Context ctx) {
        List<JSEntry> toReturn = new ArrayList<>();
        JSDescriptors descriptors = HaccpManager.readJSDescriptorsFromDescriptorsFile(ctx);
        for (String header : headers) {
            JSEntry descriptor = null;
            if (descriptors != null && descriptors.getEntryList() != null && NumberUtils.isDigits(header)) {
                descriptor = HaccpManager.searchJSEntryWithDescriptor(descriptors.getEntryList(), NumberUtils.toInt(header));
            }
            toReturn.add(descriptor);
        }
        return toReturn;
    }
}
