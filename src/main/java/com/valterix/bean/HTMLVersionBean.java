/*
 * Two strings behind getters only, with package-private fields and no setters, so they are set by
 * field access.
 */
package com.valterix.bean;

/**
 * Plain holder for the tutorial ("course_cn") version entry: its version and the URL of its zip
 * archive.
 */
public class HTMLVersionBean {
    String version;
    String archive;

    public String getVersion() {
        return version;
    }

    public String getArchive() {
        return archive;
    }
}
