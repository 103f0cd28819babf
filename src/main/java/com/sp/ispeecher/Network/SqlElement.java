package com.sp.ispeecher.Network;

/**
 * One entry parsed from the dictionary API reply: parts of speech with their meanings, phonetics
 * and the addresses of the British and American pronunciations.
 */
public class SqlElement {
    private static final int MAX = 32;

    public String[] sPosID = new String[MAX];
    public String[] sMeans = new String[MAX];
    public int nPosID_Num = 0;
    public int sMeans_Num = 0;
    public String sPhonetic_en = "";
    public String sPhonetic_am = "";
    public String sVoice_en = "";
    public String sVoice_am = "";
}
