/*
 * Parses XML documents through the Platform's xml call and queries them with xpath, checking the
 * answer for each result type and the cases that answer null.
 */
package com.talmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The xml and xpath jobs on the Platform that GameActivity created. */
@RunWith(RobolectricTestRunner.class)
public class XmlTest {
  private final Platform platform = GameActivityTest.start().platform;

  /**
   * Always queries document 1; context 0 is the root element, as count(item) finding 2 shows; the
   * type picks the answer: 1 a number, 2 a string, 3 a boolean, 7 an array of node ids, 9 one node
   * id.
   */
  private String xpath(int context, String path, int type) {
    return platform.call("xpath", "[1," + context + ",\"" + path + "\"," + type + "]");
  }

  @Test
  public void queriesEachResultType() throws Exception {
    platform.call("xml", "[1,\"<shop><item price='2'>pen</item>"
        + "<item price='5'>ink</item></shop>\"]");
    assertEquals("2", xpath(0, "count(item)", 1));
    assertEquals("\"ink\"", xpath(0, "item[2]", 2));
    assertEquals("true", xpath(0, "item/@price > 4", 3));
    var items = new JSONArray(xpath(0, "item", 7));
    assertEquals(2, items.length());
    // Node ids from one query are the context of the next, and stay the same.
    assertEquals("5", xpath(items.getInt(1), "@price", 1));
    assertEquals(String.valueOf(items.getInt(0)), xpath(0, "item[1]", 9));
    assertEquals("\"pen\"", xpath(items.getInt(0), ".", 2));
  }

  @Test
  public void unanswerableQueriesAndDoctypesGiveNull() {
    platform.call("xml", "[1,\"<a>text</a>\"]");
    // "text" is no number, so number(.) gets no answer; type 4 and an empty match also give null.
    assertNull(xpath(0, "number(.)", 1));
    assertNull(xpath(0, ".", 4));
    assertNull(xpath(0, "b", 9));
    platform.call("xml", "[2,\"<!DOCTYPE a [<!ENTITY e 'x'>]><a>&e;</a>\"]");
    assertNull(platform.call("xpath", "[2,0,\"string(.)\",2]"));
  }
}
