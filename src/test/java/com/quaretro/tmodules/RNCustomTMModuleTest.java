/*
 * isRTL is true when the first character with a strong direction is Hebrew or Arabic. Digits,
 * spaces and punctuation are skipped, and a string with no such character, or an empty one, gives
 * false.
 */
package com.quaretro.tmodules;

import static org.junit.Assert.assertEquals;

import com.quaretro.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNCustomTMModuleTest {
  @Test
  public void firstStrongCharacterDecidesTheDirection() {
    NativeRNCustomTMSpec module = Host.module(Host.context(), "RNCustomTM");
    assertEquals("true true false false false", module.isRTL("שלום") + " " + module.isRTL("123 مرحبا")
        + " " + module.isRTL("Hello שלום") + " " + module.isRTL("123 !") + " " + module.isRTL(""));
  }
}
