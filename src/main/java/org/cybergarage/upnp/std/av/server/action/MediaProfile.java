/*
 * Turns a media profile name plus a MIME type into a lowercase file extension with no leading dot,
 * and holds the constant tables that this mapping reads. getPostFix runs one fixed sequence of
 * checks and the first match wins, so the order of the checks decides the result. Most checks
 * match on the profile name: some on the name alone, some on the name and MIME together. Only when
 * no profile table matches does it fall back to a mapping on the MIME type alone, and it returns
 * null when that fails too. The class holds no mutable state.
 */
package org.cybergarage.upnp.std.av.server.action;

public class MediaProfile 
{
    /**
     * orgPN3gp and orgPNamr hold the same profile string, so getPostFix chooses between "amr" and
     * "3gp" for that profile by the MIME type alone.
     */
    public static final String orgPN3gp = "AMR_3GPP";
    public static final String orgPNamr = "AMR_3GPP";
    public static final String orgPNmp4 = "AMR_WBplus";
    public static final String orgPNat3p = "ATRAC3plus";
    public static final String orgPNac3 = "AC3";
    public static final String orgPNlpcm = "LPCM_low";
    public static final String orgPNpcm = "LPCM";
    public static final String orgPNmp3 = "MP3";
    public static final String orgPNmp3x = "MP3X";
    public static final String orgPNmpg1 = "MPEG1";
    /**
     * This profile is also an element of orgPNMPEG4_PART10, so it resolves to "mp4" through that
     * table's loop.
     */
    public static final String orgPNAV_ACC_520 = "AVC_MP4_BL_CIF15_AAC_520";
    /**
     * Image tables are matched on the profile name alone and are checked before anything else, so
     * the MIME type never affects an image result.
     */
    public static final String[] orgPNJpeg = { "JPEG_SM", "JPEG_MED", "JPEG_LRG", "JPEG_TN" };
    public static final String[] orgPNpng  = { "PNG_LRG", "PNG_LRG_ICO", "PNG_TN", "PNG_SM_ICO" };
    /**
     * Every entry in this table resolves to "mp4" except two special cases handled in getPostFix,
     * whatever MIME type is passed.
     */
    public static final String[] orgPNAccMp4  = { "AAC_ADTS", "AAC_ADTS_320", "AAC_ISO", "AAC_ISO_320",
    	                                          "AAC_LTP_ISO", "AAC_LTP_MULT5_ISO", "AAC_LTP_MULT7_ISO", 
    	                                          "AAC_MULT5_ADTS", "HEAAC_L2_ADTS", "HEAAC_L2_ISO",
    	                                          "HEAAC_L3_ADTS", "HEAAC_L3_ISO", "HEAAC_MULT5_ADTS",
    	                                          "HEAAC_MULT5_ISO", "HEAAC_L2_ADTS_320", "HEAAC_L2_ISO_320",
    	                                          "HEAACv2_L2", "HEAACv2_L2", "HEAACv2_L2_320", "HEAACv2_L2_320",    	                                           
    	                                          "HEAACv2_L3", "HEAACv2_L3", "HEAACv2_MULT5", "HEAACv2_MULT5",
    	                                          "BSAC_ISO", "BSAC_MULT5_ISO" };
    public static final String[] orgPNwma  = { "WMABASE", "WMAFULL", "WMAPRO" };
    /**
     * These names are checked before orgPNts, so any profile listed here yields "ps".
     */
    public static final String[] orgPNps  = {"MPEG_TS_MP_LL_AAC", "MPEG_TS_MP_LL_AAC_T",
                                             "MPEG_TS_MP_LL_AAC_ISO", "MPEG_TS_SD_EU"
                                            };
    public static final String[] orgPNts  = {"MPEG_TS_SD_EU_T", "MPEG_TS_SD_EU_ISO", "MPEG_TS_SD_NA", "MPEG_TS_SD_NA_T",
                                             "MPEG_TS_SD_NA_ISO", "MPEG_TS_SD_NA_XAC3", "MPEG_TS_SD_NA_XAC3_T", "MPEG_TS_SD_NA_XAC3_ISO",
                                             "MPEG_TS_HD_NA", "MPEG_TS_HD_NA_T", "MPEG_TS_HD_NA_ISO", "MPEG_TS_HD_NA_XAC3", 
                                             "MPEG_TS_HD_NA_XAC3_T", "MPEG_TS_HD_NA_XAC3_ISO", "MPEG_ES_PAL", "MPEG_ES_NTSC",
                                             "MPEG_ES_PAL_XAC3"
                                             };
    /**
     * A single profile, not a table, compared after the ps and ts tables.
     */
    public static final String orgPNpes  = "MPEG_ES_NTSC_XAC3";

    /**
     * Entries resolve to "mp4", except MPEG4_H263_MP4_P0_L10_AAC, which gives "3gp" here or "3g2"
     * earlier when its MIME type is video/3gpp2.
     */
    public static final String[] orgPNMPEG4_PART2 = {
    	                                        "MPEG4_P2_MP4_SP_AAC", "MPEG4_P2_MP4_SP_HEAAC",
    	                                        "MPEG4_P2_MP4_SP_ATRAC3plus", "MPEG4_P2_MP4_SP_AAC_LTP",     
    	                                        "MPEG4_P2_MP4_SP_L2_AAC", "MPEG4_P2_MP4_SP_L2_AMR",
    	                                        "MPEG4_P2_MP4_SP_VGA_AAC", "MPEG4_P2_MP4_SP_VGA_HEAAC",
    	                                        
    	                                        "MPEG4_P2_MP4_ASP_AAC", "MPEG4_P2_MP4_ASP_HEAAC",
    	                                        "MPEG4_P2_MP4_ASP_HEAAC_MULT5", "MPEG4_P2_MP4_ASP_ATRAC3plus", 
    	                                        "MPEG4_P2_MP4_ASP_L5_SO_AAC", "MPEG4_P2_MP4_ASP_L5_SO_HEAAC",
    	                                        "MPEG4_P2_MP4_ASP_L5_SO_HEAAC_MULT5", "MPEG4_P2_MP4_ASP_L4_SO_AAC",
    	                                        "MPEG4_P2_MP4_ASP_L4_SO_HEAAC", "MPEG4_P2_MP4_ASP_L4_SO_HEAAC_MULT5",
    	                                        "MPEG4_H263_MP4_P0_L10_AAC", "MPEG4_H263_MP4_P0_L10_AAC_LTP",
    	                                        
    	                                        "MPEG4_P2_TS_SP_AAC", "MPEG4_P2_TS_SP_AAC_T", "MPEG4_P2_TS_SP_AAC_ISO", 
    	                                        "MPEG4_P2_TS_SP_MPEG1_L3", "MPEG4_P2_TS_SP_MPEG1_L3_T", "MPEG4_P2_TS_SP_MPEG1_L3_ISO",
    	                                        "MPEG4_P2_TS_SP_AC3_L3", "MPEG4_P2_TS_SP_AC3_T", "MPEG4_P2_TS_SP_AC3_ISO", 
    	                                        "MPEG4_P2_TS_SP_MPEG2_L2", "MPEG4_P2_TS_SP_MPEG2_L2_T", "MPEG4_P2_TS_SP_MPEG2_L2_ISO", 
    	                                        
    	                                        "MPEG4_P2_TS_ASP_AAC", "MPEG4_P2_TS_ASP_AAC_T", "MPEG4_P2_TS_ASP_AAC_ISO", 
    	                                        "MPEG4_P2_TS_ASP_MPEG1_L3", "MPEG4_P2_TS_ASP_MPEG1_L3_T", "MPEG4_P2_TS_ASP_MPEG1_L3_ISO",
    	                                        "MPEG4_P2_TS_ASP_AC3_L3", "MPEG4_P2_TS_ASP_AC3_T", "MPEG4_P2_TS_ASP_AC3_ISO",
    	                                        "MPEG4_P2_TS_CO_AC3", "MPEG4_P2_TS_CO_AC3_T", "MPEG4_P2_TS_CO_AC3_ISO",
    	                                        "MPEG4_P2_TS_CO_MPEG2_L2", "MPEG4_P2_TS_CO_MPEG2_L2_T", "MPEG4_P2_TS_CO_MPEG2_L2_ISO",

    	                                        "MPEG4_P2_ASF_SP_G726", "MPEG4_P2_ASF_ASP_L5_SO_G726", "MPEG4_P2_ASF_ASP_L4_SO_G726",
    	                                        "MPEG4_H263_3GPP_P0_L10_AMR_WBplus",
    	                                        "MPEG4_P2_3GPP_SP_L0B_AAC", "MPEG4_P2_3GPP_SP_L0B_AMR",
    	                                        "MPEG4_H263_3GPP_P3_L10_AMR"
    	                                        
                                             };
    /**
     * Every entry, including the orgPNAV_ACC_520 constant placed inside it, resolves to "mp4".
     */
    public static final String[] orgPNMPEG4_PART10 = {
    	                                        "AVC_MP4_MP_SD_AAC_MULT5", "AVC_MP4_MP_SD_HEAAC_L2", "AVC_MP4_MP_SD_MPEG1_L3", 
    	                                        "AVC_MP4_MP_SD_AC3", "AVC_MP4_MP_SD_AAC_LTP", "AVC_MP4_MP_SD_AAC_LTP_MULT5",
    	                                        "AVC_MP4_MP_SD_AAC_LTP_MULT7", "AVC_MP4_MP_SD_ATRAC3plus", "AVC_MP4_MP_SD_BSAC", "AVC_MP4_BL_L3L_SD_AAC",
    	                                        "AVC_MP4_BL_L3L_SD_HEAAC", "AVC_MP4_BL_L3_SD_AAC", "AVC_MP4_BL_CIF30_AAC_MULT5",
    	                                        "AVC_MP4_BL_CIF30_HEAAC_L2", "AVC_MP4_BL_CIF30_MPEG1_L3", "AVC_MP4_BL_CIF30_AC3",
    	                                        "AVC_MP4_BL_CIF30_AAC_LTP", "AVC_MP4_BL_CIF30_AAC_LTP_MULT5", "AVC_MP4_BL_CIF30_BSAC", 
    	                                        "AVC_MP4_BL_CIF30_BSAC_MULT5", "AVC_MP4_BL_L2_CIF30_AAC", "AVC_MP4_BL_CIF15_HEAAC", "AVC_MP4_BL_CIF15_AMR",
    	                                        "AVC_MP4_BL_CIF15_AAC", orgPNAV_ACC_520, "AVC_MP4_BL_CIF15_AAC_LTP",
    	                                        "AVC_MP4_BL_CIF15_AAC_LTP_520", "AVC_MP4_BL_CIF15_BSAC", "AVC_MP4_BL_L12_CIF15_HEAAC", 
    	                                        "AVC_MP4_BL_L1B_QCIF15_HEAAC", 
    	                                        
    	                                        
    	                                        "AVC_TS_MP_SD_AAC_MULT5", "AVC_TS_MP_SD_AAC_MULT5_T", "AVC_TS_MP_SD_AAC_MULT5_ISO",
    	                                        "AVC_TS_MP_SD_HEAAC_L2", "AVC_TS_MP_SD_HEAAC_L2_T", "AVC_TS_MP_SD_HEAAC_L2_ISO",
    	                                        "AVC_TS_MP_SD_MPEG1_L3", "AVC_TS_MP_SD_MPEG1_L3_T", "AVC_TS_MP_SD_MPEG1_L3_ISO",
    	                                        "AVC_TS_MP_SD_AC3", "AVC_TS_MP_SD_AC3_T", "AVC_TS_MP_SD_AC3_ISO",
    	                                        "AVC_TS_MP_SD_AAC_LTP", "AVC_TS_MP_SD_AAC_LTP_T", "AVC_TS_MP_SD_AAC_LTP_ISO", 
    	                                        "AVC_TS_MP_SD_AAC_LTP_MULT5", "AVC_TS_MP_SD_AAC_LTP_MULT5_T", "AVC_TS_MP_SD_AAC_LTP_MULT5_ISO", 
    	                                        "AVC_TS_MP_SD_AAC_LTP_MULT7", "AVC_TS_MP_SD_AAC_LTP_MULT7_T", "AVC_TS_MP_SD_AAC_LTP_MULT7_ISO", 
    	                                        "AVC_TS_MP_SD_BSAC", "AVC_TS_MP_SD_BSAC_T", "AVC_TS_MP_SD_BSAC_ISO", 
    	                                        
    	                                        "AVC_TS_BL_CIF30_AAC_MULT5", "AVC_TS_BL_CIF30_AAC_MULT5_T", "AVC_TS_BL_CIF30_AAC_MULT5_ISO", 
    	                                        "AVC_TS_BL_CIF30_HEAAC_L2", "AVC_TS_BL_CIF30_HEAAC_L2_T", "AVC_TS_BL_CIF30_HEAAC_L2_ISO", 
    	                                        "AVC_TS_BL_CIF30_MPEG1_L3", "AVC_TS_BL_CIF30_MPEG1_L3_T", "AVC_TS_BL_CIF30_MPEG1_L3_ISO",
    	                                        "AVC_TS_BL_CIF30_AC3", "AVC_TS_BL_CIF30_AC3_T", "AVC_TS_BL_CIF30_AC3_ISO", 
    	                                        "AVC_TS_BL_CIF30_AAC_LTP", "AVC_TS_BL_CIF30_AAC_LTP_T", "AVC_TS_BL_CIF30_AAC_LTP_ISO", 
    	                                        "AVC_TS_BL_CIF30_AAC_LTP_MULT5", "AVC_TS_BL_CIF30_AAC_LTP_MULT5_T", "AVC_TS_BL_CIF30_AAC_LTP_MULT5_ISO", 
    	                                        "AVC_TS_BL_CIF30_AAC_940", "AVC_TS_BL_CIF30_AAC_940_T", "AVC_TS_BL_CIF30_AAC_940_ISO",

    	                                        "AVC_TS_MP_HD_AAC_MULT5", "AVC_TS_MP_HD_AAC_MULT5_T", "AVC_TS_MP_HD_AAC_MULT5_ISO",
    	                                        "AVC_TS_MP_HD_HEAAC_L2", "AVC_TS_MP_HD_HEAAC_L2_T", "AVC_TS_MP_HD_HEAAC_L2_ISO",
    	                                        "AVC_TS_MP_HD_MPEG1_L3", "AVC_TS_MP_HD_MPEG1_L3_T", "AVC_TS_MP_HD_MPEG1_L3_ISO",
    	                                        "AVC_TS_MP_HD_AC3", "AVC_TS_MP_HD_AC3_T", "AVC_TS_MP_HD_AC3_ISO",
    	                                        "AVC_TS_MP_HD_AAC", "AVC_TS_MP_HD_AAC_T", "AVC_TS_MP_HD_AAC_ISO",
    	                                        "AVC_TS_MP_HD_AAC_LTP", "AVC_TS_MP_HD_AAC_LTP_T", "AVC_TS_MP_HD_AAC_LTP_ISO", 
    	                                        "AVC_TS_MP_HD_AAC_LTP_MULT5", "AVC_TS_MP_HD_AAC_LTP_MULT5_T", "AVC_TS_MP_HD_AAC_LTP_MULT5_ISO",
    	                                        "AVC_TS_MP_HD_AAC_LTP_MULT7", "AVC_TS_MP_HD_AAC_LTP_MULT7_T", "AVC_TS_MP_HD_AAC_LTP_MULT7_ISO",
    	                                        "AVC_TS_BL_CIF15_AAC", "AVC_TS_BL_CIF15_AAC_T", "AVC_TS_BL_CIF15_AAC_ISO", 
    	                                        "AVC_TS_BL_CIF15_AAC_540", "AVC_TS_BL_CIF15_AAC_540_T", "AVC_TS_BL_CIF15_AAC_540_ISO", 
    	                                        "AVC_TS_BL_CIF15_AAC_LTP", "AVC_TS_BL_CIF15_AAC_LTP_T", "AVC_TS_BL_CIF15_AAC_LTP_ISO", 
    	                                        "AVC_TS_BL_CIF15_BSAC", "AVC_TS_BL_CIF15_BSAC_T", "AVC_TS_BL_CIF15_BSAC_ISO",
    	                                        
    	                                        
    	                                        "AVC_3GPP_BL_CIF30_AMR_WBplus", "AVC_3GPP_BL_CIF15_AMR_WBplus",
    	                                        "AVC_3GPP_BL_QCIF15_AAC", "AVC_3GPP_BL_QCIF15_AAC_LTP", "AVC_3GPP_BL_QCIF15_HEAAC", "AVC_3GPP_BL_QCIF15_AMR_WBplus",
    	                                        "AVC_3GPP_BL_QCIF15_AMR"
    	                                       };

    public static final String[] orgPNAV_WMV9 = { "WMVMED_BASE", "WMVMED_FULL", "WMVMED_PRO",
    	                                       "WMVHIGH_FULL", "WMVHIGH_PRO",
    	                                       "WMVSPLL_BASE", "WMVSPML_BASE", "WMVSPML_MP3" };
    
    public static final String[] orgPNGIF = { "GIF_LRG" };

    /**
     * The video MIME constants are read only in the final MIME-only fallback, after every profile
     * table has failed to match.
     */
    public static final String mimeAV_WMV = "video/x-ms-wmv";
    public static final String mime_AV_AVI = "video/avi";
    public static final String mime_AV_RM = "video/rm";
    public static final String mime_AV_MKV = "video/mkv";
    public static final String mime_AV_MPEG = "video/mpeg";
    public static final String mime_AV_MPEG4 = "video/mp4";
    public static final String mime_AV_MPEG_4 = "audio/x-ms-wma";
    public static final String mime_AV_TS  = "video/MPEG_TS";
    
    /**
     * mimemp3 and mimemp3x hold the same value, so both MP3 profiles need audio/mpeg to return
     * "mp3".
     */
    public static final String mimemp3 = "audio/mpeg";
    public static final String mimemp3x = "audio/mpeg";
    public static final String mimepcm = "audio/L16";
    public static final String mimelpcm = "audio/L16";
    /**
     * mimemp4 and mime3gp hold the same value, but each is paired with a different profile, so the
     * profile name separates the "mp4" and "3gp" results.
     */
    public static final String mimemp4 = "audio/3gpp";
    public static final String mimeac3 = "audio/vnd.dolby.dd-raw";
    public static final String mimeamr = "audio/mp4";
    public static final String mimeAccMp4 = "audio/mpeg";
    public static final String mimePNAV_ACC_520 = "video/mp4";
    public static final String mimewav = "audio/x-wav";
    public static final String mimeat3p = "audio/x-sony-oma";
    public static final String mime3gp = "audio/3gpp";

/**
 * Nothing is initialised, so every instance gives identical results.
 */
public MediaProfile()
{
}

/**
 * Both arguments are compared with String.compareTo, which is exact and case-sensitive and throws
 * NullPointerException on null. orgPn must never be null. mime may be null only when orgPn is an
 * image profile, because the wav check further down always reads mime once it is reached. Earlier
 * checks shadow later ones: a profile found in an earlier table never reaches a later table or the
 * MIME fallback.
 */
public String getPostFix(String mime, String orgPn)
{    
	// An image match returns at once, before mime is read.
	for (int i=0; i<orgPNJpeg.length; i++) {
		if (orgPNJpeg[i].compareTo(orgPn) == 0) return "jpg";
	}
	for (int i=0; i<orgPNpng.length; i++) {
		if (orgPNpng[i].compareTo(orgPn) == 0) return "png";			
	}
	for (int i=0; i<orgPNGIF.length; i++) {
		if (orgPNGIF[i].compareTo(orgPn) == 0) return "gif";			
	}
	// This check runs before the AAC and MPEG-4 Part 2 tables, which also list these two profiles.
	// Those tables would give "mp4" and "3gp", so the 3gpp2 pairing has to be caught here first.
	if ((orgPn.compareTo("MPEG4_H263_MP4_P0_L10_AAC") == 0 && mime.compareTo("video/3gpp2") == 0) ||
	    (orgPn.compareTo("AAC_ISO_320") == 0 && mime.compareTo("audio/3gpp2") == 0)
	   )  {
		return "3g2";
	}
	// This and the checks that follow need both the profile and the MIME type to match. A known
	// profile paired with an unexpected MIME type falls through to later checks.
	if (orgPNmp3.compareTo(orgPn) == 0 && mimemp3.compareTo(mime) == 0) {
	    return "mp3";
	}
 	if (orgPNmp3x.compareTo(orgPn) == 0 && mimemp3x.compareTo(mime) == 0) {
		return "mp3";
	}
 	if (orgPNac3.compareTo(orgPn) == 0 && mimeac3.compareTo(mime) == 0) {
		return "ac3";
	}
	// With the profile AMR_3GPP, audio/mp4 returns "amr" here; audio/3gpp misses here and returns
	// "3gp" on the next check.
	if (orgPNamr.compareTo(orgPn) == 0 && mimeamr.compareTo(mime) == 0) {
		return "amr";
	}
	if (orgPN3gp.compareTo(orgPn) == 0 && mime3gp.compareTo(mime) == 0) {
		return "3gp";
	}
    if (orgPNmp4.compareTo(orgPn) == 0 && mimemp4.compareTo(mime) == 0) {
		return "mp4";
	}
	if (orgPNat3p.compareTo(orgPn) == 0 && mimeat3p.compareTo(mime) == 0) {
		return "at3p";
	}
	// The MIME type alone decides this check, so audio/x-wav returns "wav" for any profile that
	// has not matched yet. That includes the LPCM profiles below and the AAC and video tables.
	if (mimewav.compareTo(mime) == 0) {
		return "wav";
	}
	// Both LPCM profiles need audio/L16. Which extension comes back depends only on the profile
	// name.
	if (orgPNlpcm.compareTo(orgPn) == 0 && mimelpcm.compareTo(mime) == 0) {
		return "lpcm";
	}
	if (orgPNpcm.compareTo(orgPn) == 0 && mimepcm.compareTo(mime) == 0) {
		return "pcm";
	}
	if (orgPNmp3.compareTo(orgPn) == 0 && mimemp3.compareTo(mime) == 0) {
	    return "mp3";
	}
 	if (orgPNmp3x.compareTo(orgPn) == 0 && mimemp3x.compareTo(mime) == 0) {
		return "mp3";
	}
 	// A match here returns inside the loop whatever the MIME type. For example, AAC_ISO with
 	// video/mp4 returns "mp4", and the MIME fallback is never reached.
 	for (int i=0; i<orgPNAccMp4.length; i++) {
 		if (orgPNAccMp4[i].compareTo(orgPn) == 0) {
 		    // AAC_ADTS_320 returns "aac" regardless of the MIME type.
 		    if (orgPNAccMp4[i].compareTo("AAC_ADTS_320") == 0) return "aac";
 		    // AAC_ISO_320 with audio/3gpp gives "3gp". With audio/3gpp2 it already returned "3g2"
 		    // above, and with any other type it gives "mp4" on the next line.
 		    if (orgPNAccMp4[i].compareTo("AAC_ISO_320") == 0 && mime3gp.compareTo(mime) == 0) return "3gp";
 		    return "mp4";
 		}
 	}
	for (int i=0; i<orgPNwma.length; i++) {
		if (orgPNwma[i].compareTo(orgPn) == 0) return "wma";
	}    
    // MPEG1 is matched on the profile alone, with no MIME condition.
    if (orgPNmpg1.compareTo(orgPn) == 0) return "mpg";
	// orgPNps and orgPNts share no entries, so the ps and ts results do not overlap.
	for (int i=0; i<orgPNps.length; i++) {	
	   if (orgPNps[i].compareTo(orgPn) == 0) return "ps";
	}
	for (int i=0; i<orgPNts.length; i++) {
        if (orgPNts[i].compareTo(orgPn) == 0) return "ts";
	}
	if (orgPNpes.compareTo(orgPn) == 0) {
	   return "pes";
	}
	// Any profile reaching this loop has matched no audio, image, wma, mpg, ps, ts or pes check.
	for (int i=0; i<orgPNMPEG4_PART2.length; i++) {
		if (orgPNMPEG4_PART2[i].compareTo(orgPn) == 0) {
		    // MPEG4_H263_MP4_P0_L10_AAC gets "3gp" here only when its MIME type was not
		    // video/3gpp2. That pairing already returned "3g2" at the earlier check.
		    if (orgPNMPEG4_PART2[i].compareTo("MPEG4_H263_MP4_P0_L10_AAC") == 0) return "3gp";
		    else return "mp4";
		}
	}
	for (int i=0; i<orgPNMPEG4_PART10.length; i++) {
		if (orgPNMPEG4_PART10[i].compareTo(orgPn) == 0) return "mp4";
	}
	// This is the last profile table. After it, only the MIME type is consulted.
	for (int i=0; i<orgPNAV_WMV9.length; i++) {
		if (orgPNAV_WMV9[i].compareTo(orgPn) == 0) return "wmv";
	}
	// The fallback is reached only when orgPn is in no table. For example, an unlisted profile
	// with video/avi returns "avi". Matching is exact, so "video/mpeg_ts" does not equal
	// mime_AV_TS and falls through.
	if (mimeAV_WMV.compareTo(mime) == 0) return "wmv";
	if (mime_AV_AVI.compareTo(mime) == 0) return "avi";
	if (mime_AV_MKV.compareTo(mime) == 0) return "mkv";
	if (mime_AV_RM.compareTo(mime) == 0) return "rm";
	if (mime_AV_MPEG.compareTo(mime) == 0) return "mpg";
	if (mime_AV_MPEG4.compareTo(mime) == 0) return "mp4";
	if (mime_AV_TS.compareTo(mime) == 0) return "ts";
	if (mime_AV_MPEG_4.compareTo(mime) == 0) return "mp4";
	// Neither the profile nor the MIME type was recognised, so callers must handle a null
	// extension.
	return null;
}
}
