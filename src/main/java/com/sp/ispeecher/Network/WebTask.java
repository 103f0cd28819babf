package com.sp.ispeecher.Network;

/**
 * One downloadable item (a dictionary, a voice pack) and its state in the download list.
 */
public class WebTask {
    public int nID;
    public String sFile;
    public String sDetails;
    public String sWebAddress;
    public int nProgress;
    public int nFilesize;
    public boolean bEnable;
    public boolean bRunning;
    public boolean bExist;
    public boolean bPermission;
    public boolean bLoaded;
}
