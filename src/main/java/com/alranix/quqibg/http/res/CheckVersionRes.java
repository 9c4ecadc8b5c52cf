/*
 * Server reply describing an app release: version, build, changelog, file path.
 */
package com.alranix.quqibg.http.res;

public class CheckVersionRes {
    public String appVer;
    public int build;
    public String changeLog;
    public String filePath;
    public String forced;
    public String platform;
}
