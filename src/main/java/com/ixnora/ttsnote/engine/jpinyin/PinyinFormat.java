package com.ixnora.ttsnote.engine.jpinyin;

/**
 * Chooses how tones appear in each pinyin syllable of the output.
 */
public enum PinyinFormat {

    /** 得到拼音风格  带声调风格                */
    WITH_TONE_MARK       ,
    /** 得到拼音风格  无声调风格                */
    WITHOUT_TONE         ,
    /** 得到拼音风格  数字风格，声调置于每个拼音后面 */
    WITH_TONE_NUMBER
}
