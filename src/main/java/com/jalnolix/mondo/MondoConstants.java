package com.jalnolix.mondo;

/**
 * E-product version names used when asking the backend for books and files.
 */
public class MondoConstants {

    public static final String[] ALL_AUDIO_BOOK_FORMATS = {"OldSingleMP3File", "MP3SingleFile"};

    // Watermarked files, the ACSM versions (Epub, AdobePDF) and the audio files
    public static final String[] WS_USED_LIBRARY_E_PROD_FORMATS = {"EpubWatermark", "PDFWatermark", "AdobePdf1",
            "Epub", "AdobePDF", "OldSingleMP3File", "MP3SingleFile"};
}
