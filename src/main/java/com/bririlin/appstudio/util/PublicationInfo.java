package com.bririlin.appstudio.util;

/**
 * Light copy of a publication's ApplicationConfig: its _id and display name.
 */
public class PublicationInfo {
    public Long id;
    public String displayName;

    public PublicationInfo() {
    }
}
