/*
 * Numeric codes for recognizer languages, one per pairing of language and region. A language
 * spoken in several regions, such as English or Portuguese, therefore gets several codes.
 */
package com.prilaren.cvc.enums;

public class LanguageID
{
    /**
     * Zero marks no language chosen, and every named language uses a code from 0x01 to 0x20 with
     * no gaps.
     */
    public static final int VSR_LANG_UNDEFINED = 0;
    
    public static final int VSR_LANG_MANDARIN_TWN = 0x01;
    public static final int VSR_LANG_MANDARIN_CHN = 0x02;
    public static final int VSR_LANG_CANTONESE_HK = 0x03;

    /**
     * English has five regional codes: USA, UK, the 0x0d China variant, 0x1f Australia and 0x20
     * worldwide. A test for English as such has to accept each of them.
     */
    public static final int VSR_LANG_ENGLISH_USA = 0x04;
    public static final int VSR_LANG_ENGLISH_UK = 0x05;
    
    public static final int VSR_LANG_GERMAN_GER = 0x06;
    public static final int VSR_LANG_SPANISH_SAM = 0x07;
    public static final int VSR_LANG_FRENCH_FRA = 0x08;
    public static final int VSR_LANG_ITALIAN_ITA = 0x09;
    public static final int VSR_LANG_KOREAN_KOR = 0x0a;
    public static final int VSR_LANG_RUSSIAN_RUS = 0x0b;
    public static final int VSR_LANG_PORTUGUESE_BRA = 0x0c;
    public static final int VSR_LANG_ENGLISH_CHN = 0x0d;
    public static final int VSR_LANG_THAI_THA = 0x0e;
    public static final int VSR_LANG_ARABIC_ARB = 0x0f;
    public static final int VSR_LANG_DUTCH_NL = 0x10;
    public static final int VSR_LANG_JAPANESE_JP = 0x11;
    public static final int VSR_LANG_HINDI_IND = 0x12;
    public static final int VSR_LANG_POLISH_PL = 0x13;
    public static final int VSR_LANG_CZECH_CZ = 0x14;
    public static final int VSR_LANG_TURKISH_TUR = 0x15;
    public static final int VSR_LANG_DANISH_DEN = 0x16;
    public static final int VSR_LANG_SWEDISH_SWE = 0x17;
    public static final int VSR_LANG_NORWEGIAN_NOR = 0x18;
    public static final int VSR_LANG_FINNISH_FIN = 0x19;
    public static final int VSR_LANG_GREEK_GRE = 0x1a;
    /**
     * Kept separate from 0x0c, which pairs Portuguese with Brazil.
     */
    public static final int VSR_LANG_PORTUGUESE_POR = 0x1b;
    public static final int VSR_LANG_SLOVAK_SLO = 0x1c;
    public static final int VSR_LANG_HUNGARIAN_HUN = 0x1d;
    public static final int VSR_LANG_UKRAINIAN_UKR = 0x1e;
    public static final int VSR_LANG_ENGLISH_AU = 0x1f;
    public static final int VSR_LANG_ENGLISH_WW = 0x20;
}
