/*
 * Calls the static parse methods of activity_doc_list and activity_doc_details directly on
 * hand-written 1C answers, without starting any screen or server. The document parser returns
 * Order objects. The line parser returns Nom rows and also fills three maps passed in by the
 * caller: item barcode to item GUID, cell barcode to cell, and "GUID|cell" to stock.
 */
package com.example.test_dezign;

import static org.junit.Assert.assertEquals;

import com.example.test_dezign.Nom.Nom;
import com.example.test_dezign.Orders.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two parsers of the 1C answers: blocks by local name, fields reset between blocks, later keys win. */
@RunWith(RobolectricTestRunner.class)
public class ParseTest {

    @Test
    public void documentsResetTheirFieldsAndIgnoreTagsOutsideABlock() {
        // The m: prefix is bound to a namespace, so matching has to go by local name. The GUID
        // placed before the first Document must not become part of any order.
        List<Order> orders = activity_doc_list.parse("<m:return xmlns:m=\"urn:1c\"><m:GUID>outside</m:GUID>"
                + "<m:Document><m:GUID>d1</m:GUID><m:number>1</m:number><m:warehouse>w</m:warehouse>"
                + "<m:time>t</m:time><m:status>s</m:status></m:Document>"
                + "<m:Document><m:GUID>d2</m:GUID><m:number>2</m:number></m:Document></m:return>");
        assertEquals(2, orders.size());
        assertEquals("d1", orders.get(0).getGUID());
        assertEquals("s", orders.get(0).getStatus());
        assertEquals("2", orders.get(1).getNumber());
        // d2 has no status or warehouse, so both come out empty instead of keeping d1's values.
        assertEquals("", orders.get(1).getStatus());
        assertEquals("", orders.get(1).getWarehouse());
    }

    @Test
    public void linesBarcodesAndStockEachKeepToTheirBlock() {
        Map<String, String> items = new HashMap<>();
        Map<String, String> cells = new HashMap<>();
        Map<String, Double> stock = new HashMap<>();
        List<Nom> lines = activity_doc_details.parse(new ArrayList<>(), "<return>"
                + "<Noms><GUID>n1</GUID><Nom>Болт</Nom><Art>B</Art><Plan>5</Plan><CellRec>X</CellRec></Noms>"
                + "<Noms><GUID>n2</GUID><Plan>2</Plan></Noms>"
                + "<NomBarcodes><GUID>n1</GUID><Barcode>b</Barcode></NomBarcodes>"
                + "<NomBarcodes><GUID>n2</GUID><Barcode>b</Barcode></NomBarcodes>"
                + "<CellBarcodes><Cell>X</Cell><Barcode>cx</Barcode></CellBarcodes>"
                + "<Ostatkis><GUID>n1</GUID><Cell>X</Cell><Ostatok>3</Ostatok></Ostatkis>"
                + "<Ostatkis><GUID>n1</GUID><Cell>X</Cell><Ostatok>2.5</Ostatok></Ostatkis></return>",
                items, cells, stock);
        assertEquals(2, lines.size());
        // The row's cell comes from CellRec, and Fact starts at "0".
        assertEquals("X", lines.get(0).getCell());
        assertEquals("0", lines.get(0).getFact());
        assertEquals("n2", lines.get(1).getGUID());
        assertEquals("", lines.get(1).getNom());
        assertEquals("", lines.get(1).getCell());
        // Both items use barcode "b", so the later block's n2 replaces n1.
        assertEquals(Map.of("b", "n2"), items);
        assertEquals(Map.of("cx", "X"), cells);
        // The second stock entry for n1 in X replaces the first instead of being added to it,
        // giving 2.5 rather than 5.5.
        assertEquals(Map.of("n1|X", 2.5), stock);
    }
}
