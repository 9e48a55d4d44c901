/*
 * Plain JUnit tests, run without Robolectric, that pin what TypeChangeUtils' helpers return: hex,
 * text and byte conversions, blank removal, timestamps and date checks, protocol and lock names,
 * random codes, integer and file-name checks, a key::value record lookup and folder deletion.
 */
package com.telnovik.ubase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class TypeChangeUtilsTest {

    @Test
    public void convertsBetweenTextHexAndBytes() {
        assertEquals("41 42", TypeChangeUtils.StrtoHex("AB"));
        assertEquals("AB", TypeChangeUtils.HextoStr("4142"));
        // An odd trailing hex digit is dropped, so 414 gives only A.
        assertEquals("A", TypeChangeUtils.HextoStr("414"));
        assertEquals("01 ff 0a ", TypeChangeUtils.toHexString(new byte[]{1, -1, 10}, 3));
        assertEquals("", TypeChangeUtils.toHexString(null, 3));
        // Odd-length hex is padded on the right, so ABC reads as ab c0, and spaces between bytes
        // are skipped.
        assertArrayEquals(new byte[]{(byte) 0xab, (byte) 0xc0}, TypeChangeUtils.toByteArray("ABC"));
        assertArrayEquals(new byte[]{1, 2, 10}, TypeChangeUtils.toByteArray("01 02 0a"));
        assertArrayEquals(new byte[0], TypeChangeUtils.toByteArray(null));
        assertEquals("abc", TypeChangeUtils.replaceBlank(" a\tb\r\nc "));
        assertEquals("", TypeChangeUtils.replaceBlank(null));
        // replaceRN removes only CR and LF, while replaceBlank also drops spaces and tabs.
        assertEquals("ab c", TypeChangeUtils.replaceRN("a\r\nb c"));
    }

    @Test
    public void convertsDatesAndChecksThem() {
        // An empty pattern yields a text that parses back with yyyy-MM-dd HH:mm:ss to the same
        // seconds.
        String date = TypeChangeUtils.timeStamp2Date("1700000000", "");
        assertEquals("1700000000", TypeChangeUtils.date2TimeStamp(date, "yyyy-MM-dd HH:mm:ss"));
        assertEquals("", TypeChangeUtils.timeStamp2Date("null", null));
        assertEquals("", TypeChangeUtils.date2TimeStamp("17/12/2026", "yyyy-MM-dd"));
        assertTrue(TypeChangeUtils.isDate("2026-12-17", "yyyy-MM-dd"));
        // Month 13 and day 40 must be rejected, so the date parsing is expected to be strict.
        assertFalse(TypeChangeUtils.isDate("2026-13-40", "yyyy-MM-dd"));
        assertFalse(TypeChangeUtils.isDate("tomorrow", "yyyy-MM-dd"));
    }

    @Test
    public void namesProtocolsAndLocks() {
        assertEquals("A5", TypeChangeUtils.getProtocolSort("4105"));
        // The first two digits are read as a hex character code, 0x41 being A, and the rest as a
        // number, so 4112 gives A12.
        assertEquals("A12", TypeChangeUtils.getProtocolSort("4112"));
        assertEquals("6068机械锁中文标准版", TypeChangeUtils.getLockType("6068SC"));
        assertEquals("6068机械锁英文标准版", TypeChangeUtils.getLockType("6068SE"));
        assertEquals("6068 按键电子锁标准版", TypeChangeUtils.getLockType("E6068KS"));
        assertEquals("6068机械锁标准版（F系列)", TypeChangeUtils.getLockType("6068S"));
        assertEquals("6068S2机械锁一卡通定制标准版", TypeChangeUtils.getLockType("6068S2C"));
    }

    @Test
    public void checksCodesNamesAndData() {
        assertTrue(TypeChangeUtils.getRandomCode(6).matches("\\d{6}"));
        assertTrue(TypeChangeUtils.isInteger("-15"));
        assertFalse(TypeChangeUtils.isInteger("1.5"));
        assertTrue(new TypeChangeUtils().isBoolBin("http://host/fw/lock.bin", "lock.bin"));
        assertFalse(new TypeChangeUtils().isBoolBin("http://host/fw/lock.bin", "door.bin"));
        String data = "name::Tom&&ids::[1,2,3]&&cfg::{\"a\":1}";
        // new String makes a distinct object, so the type must be matched with equals rather than
        // ==.
        assertEquals("Tom", TypeChangeUtils.getDataToFile(data, "name", new String("string"), 0, null));
        // Fields split on && and key from value on ::; the array type picks an element by index, 1
        // giving 2.
        assertEquals("2", TypeChangeUtils.getDataToFile(data, "ids", "array", 1, null));
        assertEquals("{\"a\":1}", TypeChangeUtils.getDataToFile(data, "cfg", "json", 0, null));
        assertEquals("", TypeChangeUtils.getDataToFile(data, "age", "string", 0, null));
    }

    @Test
    public void cleansAFolderAndSaysSo() throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        File inner = new File(folder, "v1");
        assertTrue(inner.mkdir());
        Files.write(new File(inner, "lock.bin").toPath(), new byte[]{1});
        // Deletes the folder with its nested subfolder and file, and answers false once the path
        // is gone.
        assertTrue(TypeChangeUtils.cleanFileByUrl(folder.getPath()));
        assertFalse(folder.exists());
        assertFalse(TypeChangeUtils.cleanFileByUrl(folder.getPath()));
    }
}
