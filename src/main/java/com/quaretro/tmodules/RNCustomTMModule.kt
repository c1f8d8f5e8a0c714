/*
 * A React Native module registered as RNCustomTM whose isRTL judges text direction by its first
 * strongly directional character.
 */
package com.quaretro.tmodules

import com.facebook.react.bridge.ReactApplicationContext

class RNCustomTMModule(reactContext: ReactApplicationContext) :
  NativeRNCustomTMSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

    override fun isRTL(text: String) : Boolean {
        // Neutral characters such as digits, spaces and punctuation are skipped, so "12 שלום"
        // returns true at the Hebrew letter; empty or all-neutral text returns false.
        for (char in text) {
            when (Character.getDirectionality(char)) {
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
            }
        }
        return false
    }

  companion object {
    const val NAME = "RNCustomTM"
  }

}
