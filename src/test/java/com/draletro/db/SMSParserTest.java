package com.draletro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which SMSParser turns a received text into list items. */
@RunWith(RobolectricTestRunner.class)
public class SMSParserTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private PurchaseListItem[] parse(String sms) {
        return SMSParser.parseSms(context, "Buy: ", sms, "en");
    }

    @Test
    public void separatorsAmountsAndCategories() {
        // Text before the codeword is dropped; new lines separate items; the first digit run is
        // the amount in the default measure and the rest of the line the comment.
        PurchaseListItem[] items = parse("Hi! Buy: milk 2l (fat 3.2%)\nbread\nwidgets 10");
        assertEquals(3, items.length);
        assertEquals("milk", items[0].getName());
        assertEquals("2", items[0].getAmount());
        assertEquals("pcs", items[0].getMeasure());
        assertEquals("l (fat 3.2%)", items[0].getComment());
        assertEquals("Dairy", items[0].getCategory());
        assertEquals("bread", items[1].getName());
        assertNull(items[1].getAmount());
        assertEquals("Bakery", items[1].getCategory());
        assertEquals(DatabaseAccessor.getProductOtherCategoryName(context, "en"), items[2].getCategory());

        // Commas and semicolons separate too; a piece starting with a digit has no name and is
        // skipped; a colon after the name goes.
        items = parse("Buy: 7up, apples: 3; tea");
        assertEquals(2, items.length);
        assertEquals("apples", items[0].getName());
        assertEquals("3", items[0].getAmount());
        assertEquals("tea", items[1].getName());
    }

    @Test
    public void decimalAmountKeepsItsFraction() {
        PurchaseListItem[] items = parse("Buy: milk 1.5, bread");
        assertEquals("1.5", items[0].getAmount());
        assertNull(items[0].getComment());
    }

    @Test
    public void withoutCodewordOrSeparatorsEachWordIsAnItem() {
        PurchaseListItem[] items = parse("milk bread 2");
        assertEquals(2, items.length);
        assertEquals("milk", items[0].getName());
        assertEquals("bread", items[1].getName());

        assertNull(parse("12 34"));
    }
}
