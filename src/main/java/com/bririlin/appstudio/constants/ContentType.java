package com.bririlin.appstudio.constants;

/**
 * Kind of a content item, stored by name in the Content table.
 */
public enum ContentType {
    ARTICLE, TOC, ADVERT, COVER
}
