/*
 * dropForm is true only for two equal ids; a null first id gives false.
 */
package net.dorranex.android.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetupEditingTest {

  @Test
  public void onlyDeletingTheProfileInTheFormDropsIt() {
    assertTrue(SetupEditing.dropForm("a", "a"));
    assertFalse(SetupEditing.dropForm("a", "b"));
    assertFalse(SetupEditing.dropForm(null, "a"));
  }
}
