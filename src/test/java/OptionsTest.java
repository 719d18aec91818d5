/*
 * Drives the options menu and reads the results from the game's settings bytes, the phone's
 * DeviceControl fields and the drawn screen. The tests cover toggles across a restart, volume
 * steps, the volume arrows and the reset of records. Helpers read state by reflection because
 * every start loads the game in its own class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class OptionsTest {
  private static Object deviceControl(String field) {
    try {
      // DeviceControl is loaded through the game's class loader so that its static fields are the
      // ones the game set; the same class from another loader would hold separate statics.
      return Phone.screen.getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl").getField(field).get(null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private static byte setting(int i) {
    return ((byte[]) Phone.get("settings"))[i];
  }

  @Test
  public void togglesAreKeptAcrossARestart() {
    Phone.fresh();
    Phone.toMainMenu(false);
    MenuTest.select(3);
    MenuTest.select(18);
    // Settings 1 and 2 read 0 after the first selections and still read 0 after the restart.
    // Selecting item 18 again then turns setting 1 to 1 and starts vibration.
    assertEquals(0, setting(1));
    MenuTest.select(19);
    assertEquals(0, setting(2));
    assertEquals(0, deviceControl("lights"));
    Phone.toMainMenu(false);
    assertEquals(0, setting(1));
    assertEquals(0, setting(2));
    MenuTest.select(3);
    MenuTest.select(18);
    assertEquals(1, setting(1));
    assertTrue((Boolean) deviceControl("vibrating"));
  }

  @Test
  public void volumeGoesUpDownAndToFull() {
    Phone.fresh();
    Phone.toMainMenu(false);
    MenuTest.select(3);
    while (Phone.item() != 20) Phone.press(Phone.DOWN);
    // Two steps up and one down from 0 leave 1; Fire then sets the volume to 64.
    Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
    assertEquals(1, setting(3));
    Phone.press(Phone.FIRE);
    assertEquals(64, setting(3));
  }

  /** The white arrows drawn in the middle of the soft-key bar, left of x = 64 and right of it. */
  private static String arrows() {
    // Reads a 30x10 block at x 50..79 and y 150..159. A pixel counts when all its RGB bits are
    // set: columns 0..14 (x 50..64) add "<", and the rest add ">". Matches are then collapsed, so
    // white only in columns 20..25 gives ">".
    Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    int[] bar = new int[30 * 10];
    screen.getRGB(bar, 0, 30, 50, 150, 30, 10);
    String found = "";
    for (int i = 0; i < bar.length; i++) {
      if ((bar[i] & 0xffffff) == 0xffffff) found += i % 30 < 15 ? "<" : ">";
    }
    return (found.indexOf('<') < 0 ? "" : "<") + (found.indexOf('>') < 0 ? "" : ">");
  }

  private static void assertArrows(String expected) {
    // Repainting follows a press after a delay, so the check is retried every 50 ms for up to 40
    // tries before the final assertion.
    for (int i = 0; i < 40 && !arrows().equals(expected); i++) Phone.sleep(50);
    assertEquals(expected, arrows());
  }

  @Test
  public void volumeRowShowsWhichWayItCanGo() {
    Phone.fresh();
    Phone.toMainMenu(false);
    MenuTest.select(3);
    while (Phone.item() != 20) Phone.press(Phone.DOWN);
    // At volume 0 only ">" shows; one step up shows both arrows; full volume shows only "<";
    // moving off the row shows none.
    assertArrows(">");
    Phone.press(Phone.RIGHT);
    assertArrows("<>");
    Phone.press(Phone.FIRE);
    assertArrows("<");
    Phone.press(Phone.UP);
    assertArrows("");
  }

  @Test
  public void resetRecordsAsksThenWipesSaveScoresAndUnlocks() {
    Phone.fresh();
    Phone.toMainMenu(false);
    // a phone that has won every level and holds a saved game and a first place overall
    ((byte[]) Phone.get("settings"))[5] = 3;
    MenuTest.invoke("writeRecordStore", new Class<?>[] {String.class, byte[].class}, "brokk", new byte[] {1});
    MenuTest.invoke("insertScore", new Class<?>[] {int.class, String.class, int.class, int.class, int.class, String.class},
        0, "Seeded", 99999999, 0, 0, null);
    Phone.toMainMenu(false);
    short[] table = (short[]) Phone.get("shortTable");
    assertEquals(0, ((int[]) Phone.get("menuItems"))[0]);
    assertEquals(0, table[519]);
    MenuTest.select(3);
    MenuTest.select(7);
    assertTrue(Phone.is("dialogOpen"));
    Phone.press(Phone.FIRE);
    // After the reset is confirmed, the table values change, "brokk" is gone, saved options byte 5
    // is 0 and the overall table no longer holds the seeded score.
    assertEquals(2, table[379]);
    assertEquals(1, table[511]);
    assertEquals(1, table[515]);
    assertEquals(2, table[519]);
    assertNull(MenuTest.invoke("readRecordStore", new Class<?>[] {String.class}, "brokk"));
    assertEquals(0, ((byte[]) MenuTest.invoke("readRecordStore", new Class<?>[] {String.class}, "ropt"))[5]);
    Phone.press(Phone.SOFT_RIGHT);
    MenuTest.select(2);
    assertTrue(((int[]) Phone.get("scoreValues"))[0] < 99999999);
  }
}
