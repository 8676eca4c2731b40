package com.zalmerel.qhcorp.controller.api;

/**
 * A TLV element read from a card answer.
 */
public interface ITag {
    int getLength();

    int getStartPosition();

    String getTag();

    String getTagData();

    String getSwData();
}
