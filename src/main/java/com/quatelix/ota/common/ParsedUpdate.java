package com.quatelix.ota.common;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class ParsedUpdate {

    final long offset;
    final String[] props;

    final long size;
    final String url;

    public ParsedUpdate(File file, long offset, long size, String[] props) {
        this.url = "file://" + file.getAbsolutePath();
        this.offset = offset;
        this.size = size;
        this.props = props;
    }

    public long getOffset() {
        return this.offset;
    }

    public String[] getProps() {
        return this.props;
    }

    public long getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Offset 0 with size 1 and an empty props array passes. Size 0 or null props fails, whatever
     * the URL.
     */
    public boolean isValid() {
        return this.offset >= 0
                && this.size > 0
                && this.props != null;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "ParsedUpdate: URL=%s, offset=%d, size=%s, props=%s",
                this.url,
                this.offset,
                this.size,
                Arrays.toString(this.props));
    }
}
