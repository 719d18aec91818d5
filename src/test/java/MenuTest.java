import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class MenuTest {
  static Object invoke(String name, Class<?>[] types, Object... args) {
    try {
      Method m = Phone.screen.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Moves the cursor of a list menu down to the row showing item and selects it. */
  static void select(int item) {
    while (Phone.item() != item) Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void everySubmenuOpensAndBackKeepsTheCursor() {
    Phone.fresh();
    Phone.toMainMenu(false);
    // main menu items 1, 2, 3, 4 and 6 open menus 11, 12, 1, 3 and 18
    int[][] submenus = {{1, 11}, {2, 12}, {3, 1}, {4, 3}, {6, 18}};
    for (int[] s : submenus) {
      select(s[0]);
      assertEquals(1, Phone.num("menuDepth"));
      assertEquals(s[1], ((int[]) Phone.get("menuStack"))[1]);
      int row = ((int[]) Phone.get("menuCursorStack"))[0];
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, Phone.num("menuDepth"));
      assertEquals(s[0], ((int[]) Phone.get("menuItems"))[row]);
      assertEquals(row, Phone.num("focusItem"));
    }
  }

  @Test
  public void exitAsksThenEndsTheMidletAndSavesTheOptions() throws ReflectiveOperationException {
    Phone.fresh();
    // yes to the sound question sets volume 64, kept in memory until the options are saved
    Phone.toMainMenu(true);
    select(5);
    assertTrue(Phone.is("dialogOpen"));
    assertEquals(5, Phone.num("dialogItem"));
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(Phone.is("dialogOpen"));
    assertTrue(Phone.get("gameThread") != null);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.is("dialogOpen"));
    // yes: the game thread ends on the press, so no release is sent after it
    Phone.key("keyPressed", Phone.FIRE);
    Phone.waitFor(() -> Phone.get("gameThread") == null);
    assertNull(Phone.midlet.getClass().getField("game").get(null));
    byte[] saved = (byte[]) invoke("readRecordStore", new Class<?>[] {String.class}, "ropt");
    assertEquals(1, saved[0]);
    assertEquals(64, saved[3]);
  }
}
