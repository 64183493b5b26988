/*
 * Bit flags for order features, combined with bitwise OR into one int. hasFeature tests a
 * combination, and toFeatures renders it as slash-separated labels.
 */
package com.dallevex.crypto.enums;

import java.util.ArrayList;
import java.util.List;

public interface OrderFeature {

   int NONE = 0b00000000000;

   /**
    * Fill or kill (FOK).
    */
   int FILL_OR_KILL = 0b00000000001;

   /**
    * Post only.
    */
   int POST_ONLY = 0b00000000010;

   /**
    * Hidden order.
    */
   int HIDDEN = 0b00000000100;

   /**
    * Immediate or cancel (IOC).
    */
   int IMMEDIATE_OR_CANCEL = 0b00000001000;

   /**
    * Trailing stop.
    */
   int TRAILING_STOP = 0b10000000000;

   public static boolean hasFeature(int theFeatures, int testFeature) {
      // This is true only when every bit of testFeature is set, so testing NONE is always true.
      return (theFeatures & testFeature) == testFeature;
   }

   public static String toFeatures(int theFeatures) {
      // Labels follow this fixed order, not bit order, so 0b111 gives FOK/Hidden/PostOnly. Unknown
      // bits are ignored, and no known bits gives None.
      List<String> list = new ArrayList<>();
      if (hasFeature(theFeatures, FILL_OR_KILL)) {
         list.add("FOK");
      }
      if (hasFeature(theFeatures, HIDDEN)) {
         list.add("Hidden");
      }
      if (hasFeature(theFeatures, POST_ONLY)) {
         list.add("PostOnly");
      }
      if (hasFeature(theFeatures, IMMEDIATE_OR_CANCEL)) {
         list.add("IOC");
      }
      if (hasFeature(theFeatures, TRAILING_STOP)) {
         list.add("TrailingStop");
      }
      if (list.isEmpty()) {
         return "None";
      }
      return String.join("/", list);
   }
}
