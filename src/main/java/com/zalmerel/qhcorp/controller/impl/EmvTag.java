package com.zalmerel.qhcorp.controller.impl;

import com.zalmerel.qhcorp.controller.api.ITag;

/**
 * Immutable TLV element. length is in bytes, so tagData holds twice as many hex characters.
 * getDataTags always passes start 0 and a null swData.
 */
public class EmvTag implements ITag {

    private final String tag;
    private final int startPosition;
    private final int length;
    private final String tagData;
    private final String swData;

    public EmvTag(String tag, int start, int length, String tagData, String swData){

        this.tag = tag;
        this.startPosition = start;
        this.length = length;
        this.tagData = tagData;
        this.swData = swData;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public int getStartPosition() {
        return startPosition;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getTagData() {
        return tagData;
    }

    @Override
    public String getSwData() {
        return swData;
    }

}
