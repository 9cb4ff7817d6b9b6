/*
 * Enumerates subcategory kinds and converts between them and numeric type codes carried as
 * strings, plus a display label. getType and getTypeId are near inverses: several codes may map to
 * one constant, but each constant yields a single code, and anything unrecognized becomes UNKNOWN
 * or -1.
 */
package com.obdaro.mlndata.content;

public enum SubcategoryType {
	ARTICLE,
	VIDEO,
	AUDIO_STREAM,
	TRAFFIC,
	RADAR,
	WEB_VIEW,
	SINGLE_ITEM,
	SLIDESHOW,
	MULTI_SLIDESHOW,
	WEATHER,
	ARTICLE_STREAM,
	PUSH,
	UGC,
    VOD,
    LIVE_VIDEO,
    PLAY_NOW,
	UNKNOWN;
	
	/**
	 * Parses the string as a decimal integer and looks the code up; null, non-numeric or padded
	 * input such as " 5" throws NumberFormatException, which is caught below, so every such input
	 * gives UNKNOWN.
	 */
	public static SubcategoryType getType(String type) {
        SubcategoryType result;
        try {
            switch(Integer.parseInt(type)) {
                case 1:
                    result = ARTICLE;
                    break;
                case 2:
                    result = VIDEO;
                    break;
                // Two codes share SLIDESHOW: "5" and "26" both map to it, but getTypeId returns
                // 26, so "5" does not survive a round trip.
                case 5:
                case 26:
                    result = SLIDESHOW;
                    break;
                case 11:
                    result = AUDIO_STREAM;
                    break;
                case 14:
                    result = SINGLE_ITEM;
                    break;
                case 15:
                    result = WEB_VIEW;
                    break;
                case 16:
                    result = TRAFFIC;
                    break;
                case 17:
                    result = MULTI_SLIDESHOW;
                    break;
                case 19:
                	result = UGC;
                	break;
                case 28:
                	result = WEATHER;
                	break;
                case 30:
                	result = RADAR;
                	break;
                case 31:
                	result = ARTICLE_STREAM;
                	break;
                case 35:
                	result = PUSH;
                	break;
                case 36:
                	result = VOD;
                	break;
                case 37:
                    result = LIVE_VIDEO;
                    break;
                case 38:
                    result = PLAY_NOW;
                    break;
                // Any parsed number outside the listed cases, including negatives such as -1, maps
                // to UNKNOWN.
                default:
                    result = UNKNOWN;
            }
        } catch (NumberFormatException | NullPointerException e) {
            result = UNKNOWN;
        }

        return result;
    }
	
	/**
	 * Returns one code per constant, the one getType maps back to that constant; UNKNOWN gets -1,
	 * which getType maps back to UNKNOWN. A null argument throws NullPointerException at the
	 * switch.
	 */
	public static int getTypeId(SubcategoryType type) {
        int result;
        switch (type) {
            case ARTICLE:
                result = 1;
                break;
            case VIDEO:
                result = 2;
                break;
            case AUDIO_STREAM:
                result = 11;
                break;
            case TRAFFIC:
                result = 16;
                break;
            case RADAR:
            	result = 30;
            	break;
            case WEB_VIEW:
                result = 15;
                break;
            case SINGLE_ITEM:
                result = 14;
                break;
            case SLIDESHOW:
                result = 26;
                break;
            case MULTI_SLIDESHOW:
                result = 17;
                break;
            case WEATHER:
                result = 28;
                break;
            case ARTICLE_STREAM:
                result = 31;
                break;
            case PUSH:
                result = 35;
                break;
        	case UGC:
        		result = 19;
        		break;
            case VOD:
                result = 36;
                break;
            case LIVE_VIDEO:
                result = 37;
                break;
            case PLAY_NOW:
                result = 38;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }
	
	/**
	 * Starts from "Unknown" and overrides it per case; SINGLE_ITEM, VOD, LIVE_VIDEO and PLAY_NOW
	 * have no case here and so also get "Unknown". SLIDESHOW and MULTI_SLIDESHOW get gallery
	 * labels rather than their constant names, and a null argument throws NullPointerException at
	 * the switch.
	 */
	public static String getDisplayableName(SubcategoryType type) {
		String subcatDesc = "Unknown";
        switch(type) {
            case ARTICLE:
                subcatDesc = "Article";
                break;
            case VIDEO:
                subcatDesc = "Video";
                break;
            case AUDIO_STREAM:
                subcatDesc = "Audio Stream";
                break;
            case TRAFFIC:
                subcatDesc = "Traffic";
                break;
            case RADAR:
            	subcatDesc = "Radar";
            	break;
            case WEB_VIEW:
                subcatDesc = "Web View";
                break;
            case SLIDESHOW:
                subcatDesc = "Image Gallery";
                break;
            case MULTI_SLIDESHOW:
                subcatDesc = "Multi Gallery";
                break;
            case WEATHER:
                subcatDesc="Weather";
                break;
            case ARTICLE_STREAM:
                subcatDesc = "Article Stream";
                break;
            case PUSH:
                subcatDesc = "Push";
                break;
            case UGC:
            	subcatDesc = "UGC";
            	break;
            case UNKNOWN:
            default:
                subcatDesc = "Unknown";
        }
		return subcatDesc;
	}
}
