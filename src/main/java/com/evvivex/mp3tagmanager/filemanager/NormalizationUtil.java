package com.evvivex.mp3tagmanager.filemanager;

import java.text.Normalizer;

/**
 * Text normalization for file names and tag values: diacritical characters are removed,
 * underscores become regular spacing and double spaces are removed.
 */
public class NormalizationUtil {

  private NormalizationUtil() {
  }

  /**
   * "Dvořák_Live  1" gives "Dvorak Live 1". Null stays null.
   */
  public static String normalizeText(String text) {
    if (text == null) {
      return null;
    }
    String normalizedText = Normalizer.normalize(text, Normalizer.Form.NFD);
    normalizedText = normalizedText.replaceAll("\\p{M}+", "");
    normalizedText = normalizedText.replace('_', ' ');
    return normalizedText.replaceAll("[ ]{2,}", " ");
  }
}
