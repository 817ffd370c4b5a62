/*
 * Turns an object's simple class name into lower-case dash-separated form.
 */
package com.garletia.mmc.agent.util;

public final class ClassHelper {

  private ClassHelper() {
  }

  public static String camelCaseToDashBased(Object object) {
    String simpleName = object.getClass().getSimpleName();
    StringBuilder name = new StringBuilder(simpleName.length());
    for (int i = 0; i < simpleName.length(); ++i) {
      char character = simpleName.charAt(i);
      // Each capital starts a new dash-prefixed word except at index 0. "DefaultIdExtractor" gives
      // "default-id-extractor", and consecutive capitals split apart, so "HAHelper" gives
      // "h-a-helper".
      if (Character.isUpperCase(character)) {
        if (i != 0) {
          name.append("-");
        }
        name.append(Character.toLowerCase(character));
      }
      else {
        name.append(character);
      }
    }
    return name.toString();
  }

}
